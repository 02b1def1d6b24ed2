/*
 * Base for the HTTP requests: the constructor reads the server domain from config, a subclass
 * builds the connection in createConnection, and execute sets a 30-second connect timeout and
 * starts it asynchronously. When createConnection returns null, nothing is sent and no listener
 * ever runs.
 */
package com.telvavo.workoutwoman.weightloss.connection;

import net.vallara.land.config.ConfigManager;
import net.vallara.land.http.ApiConnection;

/**
 * http请求，基类
 */

public abstract class BaseRequest {
    protected String domain;
    private ApiConnection connection;

    public BaseRequest() {
        // Read once for each request object, as "" when unset; subclasses treat an empty domain as
        // a reason to return no connection.
        domain = ConfigManager.getInstance().getStringWithDefault("", new String[]{"Application", "Connection", "Domain"});
    }

    /**
     * 执行请求
     */
    public void execute() {
        ApiConnection connection = createConnection();

        if (connection != null) {
            connection.setConnectTimeout(30000);

			/* 真正执行网络连接 Start*/
            connection.startAsync();
            this.connection = connection;
        }
    }

    /**
     * 每一个request，都应该重载此方法
     *
     * @return 连接对象，null则不执行
     */
    protected abstract ApiConnection createConnection();
}
