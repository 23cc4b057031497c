/*
 * Contract for classes that open a JDBC Connection for a specific database.
 */
package org.db;

import java.sql.Connection;

/**    数据库连接接口，实现类负责创建相应数据库的连接connection
*/
public interface iConnector {

    public Connection getConnect()throws Exception ;
}
