/*
 * Keeps a JSON record for each VID in one Redis hash and tracks banned IPs as expiring keys, all
 * over a single Jedis connection that the constructor opens and pings. Every data method is
 * synchronized because a Jedis connection must not be shared by threads at once. A VID enters the
 * hash only through setVIdAB, and setVId only overwrites VIDs already there.
 */
package database;

import iop.Iop;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public final class C_Redis implements I_RedisVID, I_RedisAB {
    
    private static final String ROJA="roja:";  //** Prefijo de las IPs en Lista Roja
    
    private final Jedis JEDIS;
    private final String HASH;  //** Hash de los VIDs registrados: VID -> registro JSON
    
    public C_Redis( String _hash ){
        HASH=_hash;
        JEDIS=new Jedis( Iop.CONF.getRedisHost(), Iop.CONF.getRedisPort() );
        JEDIS.ping();  //** Comprueba la conexion
    }
    
    @Override
    public synchronized JSONObject getVId( long _vid ){
        final String y_reg=JEDIS.hget( HASH, String.valueOf( _vid ) );
        // A missing VID gives {"ok":false}. A stored record is parsed and tagged with "ok":true.
        if( y_reg==null ) return new JSONObject().put( "ok", false );
        return new JSONObject( y_reg ).put( "ok", true );
    }
    
    @Override
    public synchronized void setVId( long _vid, JSONObject _registro ){
        if( !JEDIS.hexists( HASH, String.valueOf( _vid ) ) ) return;  //** No se registra de nuevo un VID dado de baja
        // Removes the flag that getVId added, so it is not stored.
        _registro.remove( "ok" );
        JEDIS.hset( HASH, String.valueOf( _vid ), _registro.toString() );
    }
    
    @Override
    public synchronized void setBaneo( String _ip, long _vid ){
        // The key roja:<ip> expires after ROJA_TIMEOUT seconds and holds the VID that caused the
        // ban.
        JEDIS.setex( ROJA.concat( _ip ), Iop.CONF.getRojaTimeOut(), String.valueOf( _vid ) );
    }
    
    @Override
    public synchronized int getBaneo( String _ip ){
        // Redis ttl gives -2 for a missing key and -1 for a key with no expiry, and both clamp to
        // 0, meaning not banned. A ban with 120 seconds left gives 120.
        return (int) Math.max( JEDIS.ttl( ROJA.concat( _ip ) ), 0 );
    }
    
    @Override
    public synchronized String setVIdAB( String _vid ){
        // "!42" deletes VID 42. Any other value is added with an empty record only if it is
        // absent.
        if( _vid.startsWith( "!" ) ){
            final String y_vid=_vid.substring( 1 );
            return JEDIS.hdel( HASH, y_vid )>0?"VID "+y_vid+" dado de baja":"VID "+y_vid+" no estaba registrado";
        }
        return JEDIS.hsetnx( HASH, _vid, "{}" )>0?"VID "+_vid+" registrado":"VID "+_vid+" ya estaba registrado";
    }
    
    @Override
    public synchronized JSONObject ListVIds(){
        return new JSONObject().put( "acc", "lista" ).put( "vids", new JSONArray( JEDIS.hkeys( HASH ) ) );
    }
    
    @Override
    public void close(){
        JEDIS.close();
    }
    
}
