/*
 * execute asks the subclass for a connection, skips it when null, otherwise calls a(30000) then
 * b() and keeps it in the field.
 */
package com.melrovik.sctools.request;

// 创建连接、设置超时并启动的抽象类
abstract class ConnectionTask {
    private net.vallara.land.http.ApiConnection connection;

    public void execute() {
        net.vallara.land.http.ApiConnection connection = createConnection();
        if (connection != null) {
            connection.setConnectTimeout(30000);
            connection.startAsync();
            this.connection = connection;
        }
    }

    protected abstract net.vallara.land.http.ApiConnection createConnection();
}
