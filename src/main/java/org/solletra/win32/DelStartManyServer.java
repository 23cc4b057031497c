/*
 * Starts two launch scripts at the same time on separate threads. This object, as a Runnable, runs
 * the Tomcat script, and the nested StartupMysql thread runs the MySQL script; both pass their
 * path to Exec.exec. main takes the MySQL script path first and the Tomcat path second.
 */
package org.solletra.win32;

/**
* 此类用于启动多个服务器
*/
public class DelStartManyServer implements Runnable
{
	private Thread t;
	private String tomcat;
	private String mysql;

	/**
	* 启动多个服务器
	* @param mysql String windows下mysql的启动脚本路径
	* @param tomcat String windows下tmocat的启动脚本路径
	*/
	public DelStartManyServer(String mysql,String tomcat)
	{
		this.tomcat=tomcat;
		this.mysql=mysql;

		// Both fields are set before either thread starts because each thread reads one of them;
		// the two starts do not wait for each other.
		t=new Thread(this,"startServer");
		t.start();
		StartupMysql server=new StartupMysql(this);
		server.start();
	}
	//============================================================================
	/**
	* 线程启动
	*/
	public void run()
	{
		Exec.exec(tomcat);
	}
  //==============================================================================
  /**
	* 线程启动
	*/
  static class StartupMysql extends Thread
  {
    /**
     * Holds the launcher so run can read its mysql path.
     */
    final DelStartManyServer outer;
    StartupMysql(DelStartManyServer server)
    {
      outer=server;
    }

    public void run()
    {
      Exec.exec(outer.mysql);
    }
  }
  //==============================================================================
  /**
	* 启动入口
	*/
	public static void main(String[] args)
	{
		// Exactly two arguments are required, in the order MySQL script, then Tomcat script.
		if(args.length!=2)
		{
			System.err.println("必须输入要启动的tomcat与mysql服务器的脚本文件，且遵从顺序！");
			System.err.println("用法：java org.solletra.win32.DelStartManyServer startMysql.bat startTomcat.bat");
			return;
		}
		new DelStartManyServer(args[0],args[1]);
	}
	//============================================================================
}
