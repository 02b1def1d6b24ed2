/*
 * execute asks the subclass for a connection, skips it when null, otherwise calls a(30000) then
 * b() and keeps it in the field.
 */
package com.melrovik.sctools.request;

// 创建连接、设置超时并启动的抽象类
abstract class ConnectionTask {
    private net.vallara.land.d.c connection;

    public void execute() {
        net.vallara.land.d.c connection = createConnection();
        if (connection != null) {
            connection.a(30000);
            connection.b();
            this.connection = connection;
        }
    }

    protected abstract net.vallara.land.d.c createConnection();
}
