/*
 * Admin access to registered VIDs: register or remove one, and list all.
 */
package database;

import org.json.JSONObject;

public interface I_RedisAB extends AutoCloseable {
    
    String setVIdAB( String _vid );
    
    JSONObject ListVIds();
    
}
