/*
 * Builds a Jetty server bound to a port chosen from the app's package name, with
 * HTTPResourceHandler answering every request. The constructor only configures the server;
 * startServer or getServer().start() must run before it listens.
 */
package bme.service.http;

import android.content.Context;

import org.eclipse.jetty.server.Server;

public class HTTPServer {

    public static final int	SERVERPORT = 9091;

    private Server mServer;
    private HTTPResourceHandler mResourceHandler;
    private int mPort;


    public HTTPServer(Context context) {

        mResourceHandler = new HTTPResourceHandler(context);
        mPort = getServerPort(context);
        mServer = new Server(mPort);
        mServer.setHandler(mResourceHandler);
    }

    private int getServerPort(Context context) {

        String packageName = context.getPackageName();
        // Each known package gets its own port, so variants installed side by side do not collide.
        // Any other package uses SERVERPORT, 9091.
        if(packageName.equals("biz.velrilix.budgetpro"))
            return 9090;
        else if(packageName.equals("biz.velrilix.budget"))
            return 9092;
        else if(packageName.equals("biz.velrilix.budgetdemo"))
            return 9093;
        else
            return SERVERPORT;
    }

    public void startServer() {
        // Start failures, such as a port already in use, are only logged, so callers should check
        // getServer().isRunning() afterwards.
        try { mServer.start(); }
        catch (Exception e) { e.printStackTrace(); }
    }

    public Server getServer() {
        return mServer;
    }

    public int getPort() {
        return mPort;
    }



}
