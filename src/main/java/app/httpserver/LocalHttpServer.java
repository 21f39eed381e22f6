/*
 * Serves HTTP GET requests on a localhost socket from a background thread, one connection at a
 * time. The bytes of each connection are collected, parsed by parseRequest into an HttpRequest and
 * answered by buildResponse through the replaceable resolver. The reply is written as a status and
 * header block followed by the body. The resolver starts as NullResolver, which makes every path a
 * 404 until it is replaced. Any exception during a connection is swallowed, and the loop goes on
 * to the next client.
 */
package app.httpserver;

import android.content.Context;

import app.util.strings.StringConcat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class LocalHttpServer {

    /**
     * Body bytes for one response. The path argument is not stored.
     */
    public static class Resource {
        public byte[] content;

        public Resource(String path, byte[] content){
            this.content = content;
        }

    }

    public ServerSocket serverSocket;
    public RequestResolver resolver = new NullResolver();
    /**
     * Checked only between connections, so clearing it ends the loop after the next accept
     * returns.
     */
    public boolean running = true;

    /**
     * Returns at once because the socket is bound on the new thread, so serverSocket stays null
     * until that happens. If binding fails, the thread prints the error and exits without serving
     * anything.
     */
    public LocalHttpServer(final Context context){
        new Thread(){
            public void run(){
                try {
                    // Bound where the pages' localhost URLs point, so other devices can't reach it.
                    serverSocket = new ServerSocket(24012, 50, InetAddress.getByName("localhost"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                while(running){
                    // Try-with-resources closes the socket after every connection, including ones
                    // that time out or throw.
                    try (Socket socket = serverSocket.accept()) {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];

                        InputStream stream = socket.getInputStream();

                        int tries = 100;
                        boolean timedout = false;

                        // waits up to 100 * 10 ms for the request data to arrive
                        while(stream.available() <= 0){
                            Thread.sleep(10);
                            // After 100 empty polls, about one second, the connection is dropped
                            // without any reply.
                            if(--tries <= 0){
                                timedout = true;
                                break;
                            }
                        }

                        // Copies only bytes that are already buffered, in chunks of at most 1024.
                        // For example, 1500 available bytes are read as 1024 and then 476. The
                        // loop stops as soon as available() is 0, so request bytes that arrive
                        // after a pause are not included.
                        while(!timedout && stream.available() > 0){
                            int av = stream.available();
                            if(av > 1024){
                                stream.read(buffer, 0, 1024);
                                data.write(buffer, 0, 1024);
                            }
                            else {
                                stream.read(buffer, 0, av);
                                data.write(buffer, 0, av);
                            }
                        }

                        if(!timedout){

                            // A malformed request line makes parsing throw, and the outer catch
                            // swallows it.
                            HttpRequest request  = parseRequest(LocalHttpServer.this, data.toString(), socket.getOutputStream());
                            HttpResponse response = buildResponse(LocalHttpServer.this, request);

                            OutputStream out = socket.getOutputStream();

                            // The status string already ends with the blank line that closes the
                            // headers. No Content-Length is sent, so closing the stream marks the
                            // end of the body.
                            out.write(response.status.getBytes());
                            out.write(response.body);

                            out.flush();
                            out.close();
                        }

                    } catch (Exception e){
                    }

                }
            }
        }.start();
    }

    public class NullResolver implements RequestResolver {
        @Override
        public Resource resolve(String name) {
            return null;
        }
    }

    /**
     * Only GET is handled. Any other method throws, the accept loop swallows the exception, and
     * the client's socket is closed with no reply.
     */
    public static HttpResponse buildResponse(LocalHttpServer server, HttpRequest request){
        switch (request.method){
            case "GET": {
                String path = request.path;
                Resource resource = server.resolver.resolve(path);
                if(resource == null){
                    // The 404 body echoes the requested path inside an h1.
                    return server.new HttpResponse(
                            "HTTP/1.1 404 Not Found\n" +
                                    "Server: GarsaNix Desktop\n" +
                                    "\n",

                            StringConcat.startBuilder("<h1>404, resource: ").append(request.path).append(" not found!</h1>").toString().getBytes()
                    );
                }
                else {
                    return server.new HttpResponse(
                            "HTTP/1.1 200 OK\n" +
                                    "Server: GarsaNix Desktop\n" +
                                    "\n",

                            resource.content
                    );
                }
            }
        }
        throw new RuntimeException("Unsupported request method");
    }

    /**
     * Splits on bare newlines, so with CRLF input each line keeps its trailing carriage return,
     * and the version field ends with it too. Headers run until the first blank or whitespace-only
     * line. A header line without a colon makes indexOf return -1, and the substring call then
     * throws.
     */
    public static HttpRequest parseRequest(LocalHttpServer server, String requestBuffer, OutputStream out) {
        String[] lines = requestBuffer.split("\n");
        String[] requestfield = lines[0].split(" ");
        String method  = requestfield[0];
        String path    = requestfield[1];
        String version = requestfield[2];
        ArrayList<HttpHeader> headersList = new ArrayList<>();
        int i = 1;
        while(i < lines.length && !lines[i].trim().isEmpty()){
            int index = lines[i].indexOf(':');
            headersList.add(server.new HttpHeader(lines[i].substring(0, index), lines[i].substring(index+1)));
            i++;
        }
        HttpHeader[] headers = headersList.toArray(new HttpHeader[0]);
        return server.new HttpRequest(method, path, version, headers);
    }

    /*
        Public API
     */
    public interface RequestResolver{

        /**
         * Returning null makes buildResponse answer with 404.
         */
        Resource resolve(String name);

    }

    public class HttpHeader {

        /**
         * The key and value are not kept.
         */
        public HttpHeader(String key, String value){
        }
    }

    public class HttpRequest {

        public String method;
        public String path;

        /**
         * The version and headers are not kept, only the method and path.
         */
        public HttpRequest(String method, String path, String version, HttpHeader[] header){
            this.method  = method;
            this.path    = path;
        }

    }

    public class HttpResponse {

        public String status;
        public byte[] body;

        public HttpResponse(String status, byte[] body){
            this.status = status;
            this.body = body;
        }

    }

}
