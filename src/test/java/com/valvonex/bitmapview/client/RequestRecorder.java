package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP proxy in front of the view server stand-in that keeps the requests the
 * viewer sends (path and decoded query), so a test can check a request as the code built it.
 */
final class RequestRecorder
{
    final int port;
    private final int target;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the proxy on a free port, forwarding to the stand-in on the target port. */
    RequestRecorder( int target ) throws IOException
    {
        this.target = target;
        server = HttpServer.create( new InetSocketAddress( 0 ), 0 );
        server.createContext( "/", this::forward );
        server.setExecutor( Executors.newCachedThreadPool() );
        server.start();
        port = server.getAddress().getPort();
    }

    private void forward( HttpExchange exchange ) throws IOException
    {
        try
        {
            String uri = exchange.getRequestURI().getRawPath()
                    + ( exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "" );
            requests.add( URLDecoder.decode( uri, StandardCharsets.UTF_8 ) );
            HttpURLConnection c = (HttpURLConnection) new URL( "http://localhost:" + target + uri ).openConnection();
            c.setRequestMethod( exchange.getRequestMethod() );
            String type = exchange.getRequestHeaders().getFirst( "Content-Type" );
            if ( type != null )
                c.setRequestProperty( "Content-Type", type );
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ( body.length > 0 )
            {
                c.setDoOutput( true );
                try ( OutputStream out = c.getOutputStream() )
                {
                    out.write( body );
                }
            }
            int code = c.getResponseCode();
            byte[] reply;
            try ( InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream() )
            {
                reply = in != null ? in.readAllBytes() : new byte[0];
            }
            if ( c.getContentType() != null )
                exchange.getResponseHeaders().set( "Content-Type", c.getContentType() );
            exchange.sendResponseHeaders( code, reply.length > 0 ? reply.length : -1 );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( reply );
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Forgets the requests seen so far. */
    void clear()
    {
        requests.clear();
    }

    /**
     * Waits up to 20 s for a request to the page (e.g. "previewdata.jsp") whose query holds every
     * given "name=value"; returns it, or null.
     */
    String await( String page, String... params ) throws InterruptedException
    {
        String[] found = new String[1];
        ViewerFixture.waitFor( () -> {
            for ( String r : requests )
            {
                int q = r.indexOf( '?' );
                if ( q < 0 || !r.substring( 0, q ).endsWith( "/" + page ) )
                    continue;
                String query = "&" + r.substring( q + 1 ) + "&";
                boolean all = true;
                for ( String p : params )
                    all &= query.contains( "&" + p + "&" );
                if ( all )
                {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        } );
        if ( found[0] == null )
            System.out.println( "no " + page + " with " + java.util.Arrays.toString( params ) + " in " + requests );
        return found[0];
    }

    void stop()
    {
        server.stop( 0 );
    }
}
