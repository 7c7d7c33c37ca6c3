/*
 * Access to each VID's stored record and to per-IP bans, with close to release resources.
 */
package database;

import org.json.JSONObject;

public interface I_RedisVID extends AutoCloseable {
    
    JSONObject getVId( long _vid );
    
    void setVId( long _vid, JSONObject _registro );
    
    void setBaneo( String _ip, long _vid );
    
    int getBaneo( String _ip );
    
}
