/*
 * Holds name-to-text entries that ResourceRequestHandler serves under the /env path.
 */
package app.httpserver;

import java.util.HashMap;

public class ResourceMap {

    public HashMap<String, String> entries;

    public ResourceMap(){
        entries = new HashMap<>();
    }
}
