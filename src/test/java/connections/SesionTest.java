/*
 * Drives a real gateway on port 15026 with Redis, using tracker sockets bound to chosen 127.0.0.x
 * addresses. The checks are on replies, read back as uppercase hex, and on the JSON payloads
 * pushed to the queue list. Each test uses its own offset from VID, so per-device fields in the
 * "vid" hash do not carry from one test into another. Registrar empties the queue and re-registers
 * all eight VIDs before every test. @Order keeps the reboot test last, since it restarts the
 * shared gateway.
 */
package connections;

import static iop.C_Prueba.Admin;
import static iop.C_Prueba.Cola;
import static iop.C_Prueba.Coordenadas;
import static iop.C_Prueba.Enviar;
import static iop.C_Prueba.Esperar;
import static iop.C_Prueba.Leer;
import static iop.C_Prueba.Partida;
import static iop.C_Prueba.Poner;
import static iop.C_Prueba.Rastreador;
import static iop.C_Prueba.Trama;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iop.C_Prueba;
import iop.Iop;

import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.args.ClientType;
import redis.clients.jedis.params.ClientKillParams;

//** Sesiones de rastreadores Pioneer (0x25) contra el gateway arrancado como Iop.main y un Redis real
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class SesionTest {
    
    /**
     * Base VID; the tests use VID to VID+7, which Trama pads to 16 digits and packs as eight BCD
     * bytes, e.g. 0860000000000201.
     */
    private static final long VID=860000000000201L;
    /**
     * Expected 15-byte login ACK in hex: header 2525, type 01, length 000F (15), tango 0001 and
     * the eight VID bytes, 30 characters in all.
     */
    private static final String ACK_LOGIN="2525010"+"00F0001"+"0860000000000201";
    
    @BeforeAll
    static void Arrancar() throws Exception {
        // TTL 7 matches the 6000 ms lower bound in test 3, MONITOR_ERROR 3 matches the three
        // garbage writes in test 2, and NEGRA_IP, MONITOR_IP and ROJA_TIMEOUT set up the
        // rejections in test 4.
        C_Prueba.Arrancar( Map.of( "PUERTO", "15026", "COLA", "iop:prueba:sesion", "TTL", "7", "ITTL", "3", "REDIS_FREC", "1",
                "MONITOR_ERROR", "3", "NEGRA_IP", "127.0.0.3", "MONITOR_IP", "127.0.0.4", "ROJA_TIMEOUT", "60" ) );
    }
    
    @AfterAll
    static void Limpiar(){
        // Removes the eight test VIDs, the short VID 201 from test 7 and the red-list key that
        // test 4 creates for 127.0.0.2.
        LongStream.range( VID, VID+8 ).forEach( V->C_Prueba.S_REDIS.hdel( "vid", String.valueOf( V ) ) );
        C_Prueba.S_REDIS.hdel( "vid", "201" );
        C_Prueba.S_REDIS.del( "roja:127.0.0.2" );
    }
    
    @BeforeEach
    void Registrar(){
        // Emptying the queue makes Cola indices start at 0 in each test, so get(2) is that test's
        // third payload; rewriting each VID as "{}" drops stored consec, csum or ota fields and
        // restores VID+7 after the baja in test 8.
        C_Prueba.S_REDIS.del( Iop.CONF.getCola() );
        LongStream.range( VID, VID+8 ).forEach( V->C_Prueba.S_REDIS.hset( "vid", String.valueOf( V ), "{}" ) );
    }
    
        private static Socket Login( long _vid, int _tango ) throws Exception {
            final Socket y_soc=Rastreador( "127.0.0.1" );
            assertEquals( 30, Enviar( y_soc, Trama( 0x25, 0x01, _tango, _vid, 15 ) ).length() );
            return y_soc;
        }
    
    @Test
    @Order( 1 )
    void sesionPublicaCadaTramaEnOrden() throws Exception {
        // Six frames in one session, some split by Partida into an 8-byte write and the rest, must
        // each reach the queue once, in arrival order.
        try( Socket y_soc=Rastreador( "127.0.0.1" ) ){
            assertEquals( ACK_LOGIN, Partida( y_soc, Trama( 0x25, 0x01, 1, VID, 15 ) ) );
            //** 0x06 con posicion valida: razon, fecha, LBS y coordenadas; en dos segmentos
            final byte[] y_gnss=Poner( Poner( Poner( Poner( Trama( 0x25, 0x06, 2, VID, 44 ), 16, "12" ), 17, "261211103000" ), 23, "40" ),
                    29, Coordenadas( -33.45F, -70.66F, 520F, "0453", "0180" ) );
            // The ACK has length 000F although the frame is 44 bytes: 15 header bytes, reason at
            // byte 16, six date bytes from 17, LBS at 23 and the 16 coordinate bytes from 29 to
            // 44.
            assertEquals( "252506000F0002"+"0860000000000201", Partida( y_soc, y_gnss ) );
            //** la misma sin posicion valida (LBS 0x00): solo razon
            assertEquals( 30, Enviar( y_soc, Poner( y_gnss.clone(), 23, "00" ) ).length() );
            //** sin fecha todavia (ceros, antes del fix GPS): vale la hora de llegada
            assertEquals( 30, Enviar( y_soc, Trama( 0x25, 0x06, 4, VID, 44 ) ).length() );
            //** 0x02 no esta en la tabla de tipos; ni 0x02 ni 0x11 piden ACK
            y_soc.getOutputStream().write( Trama( 0x25, 0x02, 5, VID, 16 ) );
            // Written without reading, since these types get no reply; Cola then blocks until all
            // six payloads are in the list.
            y_soc.getOutputStream().write( Poner( Trama( 0x25, 0x11, 6, VID, 22 ), 16, "261211103005" ) );
            final List <JSONObject> y_pay=Cola( 6 );
            assertEquals( 1, y_pay.get( 0 ).getInt( "tipo" ) );
            // The login payload holds the raw frame in hex, which equals the ACK text here because
            // the type 0x01 frame with tango 1 and its ACK are the same 15 bytes.
            assertEquals( "2525010"+"00F0001"+"0860000000000201", y_pay.get( 0 ).getString( "trama" ) );
            assertEquals( "iop", y_pay.get( 0 ).getString( "iop" ) );
            assertEquals( "PIONEER", y_pay.get( 0 ).getString( "proto" ) );
            final JSONObject y_pos=y_pay.get( 1 ).getJSONObject( "gnss" );
            // The reason byte written as hex "12" is reported as 12, and the speed bytes "0453" as
            // 45.3, one decimal place.
            assertEquals( 12, y_pay.get( 1 ).getInt( "razon" ) );
            assertEquals( -33.45, y_pos.getJSONArray( "latlon" ).getDouble( 0 ), 1e-4 );
            assertEquals( -70.66, y_pos.getJSONArray( "latlon" ).getDouble( 1 ), 1e-4 );
            assertEquals( 520.0, y_pos.getDouble( "alt" ), 1e-4 );
            assertEquals( 45.3, y_pos.getDouble( "vel" ), 1e-4 );
            assertEquals( 180, y_pos.getInt( "azm" ) );
            assertEquals( 1796985000L, y_pay.get( 1 ).getLong( "mux_time" ) );  //** 2026-12-11 10:30:00 UTC
            // With LBS 00 no gnss object is published, though the reason is still read from byte
            // 16.
            assertFalse( y_pay.get( 2 ).has( "gnss" ) );
            assertEquals( 12, y_pay.get( 2 ).getInt( "razon" ) );
            // A zero date is replaced by the arrival time, so mux_time must lie within 5 of
            // iux_time.
            assertEquals( y_pay.get( 3 ).getDouble( "iux_time" ), y_pay.get( 3 ).getDouble( "mux_time" ), 5 );
            // A type outside the table is still published with its whole frame: length 0010 (16),
            // tango 0005, the VID and one zero body byte.
            assertEquals( "25250200100005"+"0860000000000201"+"00", y_pay.get( 4 ).getString( "trama" ) );
            assertEquals( 11, y_pay.get( 5 ).getInt( "tipo" ) );
            // The 0x11 date ends in 05, so its mux_time is five more than the 0x06 frame's
            // 1796985000.
            assertEquals( 1796985005L, y_pay.get( 5 ).getLong( "mux_time" ) );
            // consec numbers every published payload, answered or not, starting at 1 for the
            // login.
            for( int y_i=0; y_i<6; y_i++ ) assertEquals( y_i+1, y_pay.get( y_i ).getInt( "consec" ) );
        }
    }
    
    @Test
    @Order( 2 )
    void duplicadoErrorYCorteTrasMonitorError() throws Exception {
        // Tango 2 sent twice gets two ACKs, but the second is published as a duplicate; the six
        // payloads are login, first 0x03, duplicate and one tipo -9 entry per garbage write.
        try( Socket y_soc=Login( VID+1, 1 ) ){
            assertEquals( 30, Enviar( y_soc, Trama( 0x25, 0x03, 2, VID+1, 16 ) ).length() );
            assertEquals( 30, Enviar( y_soc, Trama( 0x25, 0x03, 2, VID+1, 16 ) ).length() );
            for( int y_i=0; y_i<3; y_i++ ){
                y_soc.getOutputStream().write( "ABCDEF".getBytes() );
                // The pause keeps the three garbage writes apart on the wire before the read that
                // expects the close.
                Thread.sleep( 200 );
            }
            assertEquals( "", Leer( y_soc ) );  //** cortado tras MONITOR_ERROR=3
            final List <JSONObject> y_pay=Cola( 6 );
            assertEquals( "duplicado", y_pay.get( 2 ).getString( "mensaje" ) );
            assertEquals( -9, y_pay.get( 3 ).getInt( "tipo" ) );
            assertEquals( -9, y_pay.get( 5 ).getInt( "tipo" ) );
        }
    }
    
    @Test
    @Order( 3 )
    void silencioMayorAlTTLCorta() throws Exception {
        try( Socket y_soc=Login( VID+2, 1 ) ){
            // Timeout longer than TTL, so "-" would mean the silent session stayed open, while ""
            // means the gateway closed it.
            y_soc.setSoTimeout( 12000 );
            final long y_ini=System.currentTimeMillis();
            assertEquals( "", Leer( y_soc ) );
            // At least 6000 ms must pass, so a close right after login does not satisfy the test.
            assertTrue( System.currentTimeMillis()-y_ini>=6000 );
        }
    }
    
    @Test
    @Order( 4 )
    void rechazosPorRegistroListaNegraYMonitor() throws Exception {
        try( Socket y_soc=Rastreador( "127.0.0.2" ) ){
            Enviar( y_soc, Trama( 0x25, 0x01, 1, 860000000000299L, 15 ) );
            assertEquals( "", Leer( y_soc ) );
        }
        assertTrue( C_Prueba.S_REDIS.ttl( "roja:127.0.0.2" )>0 );
        try( Socket y_soc=Rastreador( "127.0.0.2" ) ){  //** lista roja: cerrado sin handshake
            // While that key lives, even a registered VID from the same IP is closed without a
            // reply.
            assertEquals( "", Enviar( y_soc, Trama( 0x25, 0x01, 1, VID+3, 15 ) ) );
        }
        // The configured NEGRA_IP and MONITOR_IP addresses are refused the same way.
        for( String y_ip:List.of( "127.0.0.3", "127.0.0.4" ) ){
            try( Socket y_soc=Rastreador( y_ip ) ){
                assertEquals( "", Enviar( y_soc, Trama( 0x25, 0x01, 1, VID+3, 15 ) ) );
            }
        }
        // Cola(0) returns at once; the empty list shows that no refused attempt published
        // anything.
        assertTrue( Cola( 0 ).isEmpty() );
    }
    
    @Test
    @Order( 5 )
    void reconexionSigueLaSesionEnElSocketNuevo() throws Exception {
        final Socket y_uno=Login( VID+4, 1 );
        Cola( 1 );  //** la sesion ya corre: el socket nuevo es una reconexion
        try( y_uno; Socket y_dos=Login( VID+4, 2 ) ){
            // A second login of the same VID closes the first socket, and the counters carry over:
            // the 0x03 frame becomes payload 3 with consec 3 and tango 3.
            assertEquals( "", Leer( y_uno ) );
            assertEquals( 30, Enviar( y_dos, Trama( 0x25, 0x03, 3, VID+4, 16 ) ).length() );
            final List <JSONObject> y_pay=Cola( 3 );
            assertEquals( 3, y_pay.get( 2 ).getInt( "consec" ) );
            assertEquals( 3, y_pay.get( 2 ).getInt( "tango" ) );
        }
    }
    
    @Test
    @Order( 6 )
    void desconexionGuardaElRegistroYRepetirEsDuplicado() throws Exception {
        // Kept so the identical frame (type 0x03, tango 2) can be resent after reconnecting.
        final byte[] y_ult=Trama( 0x25, 0x03, 2, VID+5, 16 );
        try( Socket y_soc=Login( VID+5, 1 ) ){
            Enviar( y_soc, y_ult );
        }
        // Waiting for csum in the VID's hash entry shows the session was saved on disconnect;
        // consec 2 counts the login and one frame.
        Esperar( () -> new JSONObject( C_Prueba.S_REDIS.hget( "vid", String.valueOf( VID+5 ) ) ).has( "csum" ) );
        assertEquals( 2, new JSONObject( C_Prueba.S_REDIS.hget( "vid", String.valueOf( VID+5 ) ) ).getInt( "consec" ) );
        try( Socket y_soc=Rastreador( "127.0.0.1" ) ){
            // Sent on a fresh socket with no login, the repeated frame is published as a duplicate
            // with consec 3, continuing from the saved 2.
            Enviar( y_soc, y_ult );
            final JSONObject y_dup=Cola( 3 ).get( 2 );
            assertEquals( "duplicado", y_dup.getString( "mensaje" ) );
            assertEquals( 3, y_dup.getInt( "consec" ) );
        }
    }
    
    @Test
    @Order( 7 )
    void otaAlConectadoYNoEnviadaAlDesconectado() throws Exception {
        try( Socket y_soc=Login( VID+6, 1 ) ){
            // get(1) is the command's final reply line, and the tracker must then read exactly the
            // OTA bytes.
            assertTrue( Admin( "{\"accion\":\"ota\",\"vid\":"+( VID+6 )+",\"ota\":\"AABBCCDDEE\",\"tag\":\"t1\"}" ).get( 1 ).contains( "AABBCCDDEE Enviado" ) );
            assertEquals( "AABBCCDDEE", Leer( y_soc ) );
            // VID+7 is registered by Registrar but has no socket; here the vid is given as a JSON
            // string.
            assertTrue( Admin( "{\"accion\":\"ota\",\"vid\":\""+( VID+7 )+"\",\"ota\":\"AABBCCDDEE\"}" ).get( 1 ).contains( "No pudo ser enviado" ) );
            // The pause lets any late publication arrive before the queue is checked to hold
            // exactly two payloads.
            Thread.sleep( 1000 );
            final List <JSONObject> y_pay=Cola( 2 );
            assertEquals( 2, y_pay.size() );  //** la OTA al desconectado no publica nada
            assertEquals( "enviado", y_pay.get( 1 ).getString( "mensaje" ) );
            assertEquals( "t1", y_pay.get( 1 ).getString( "tag" ) );
        }
        // Registered by hand; Trama pads 201 to the BCD digits 0000000000000201.
        C_Prueba.S_REDIS.hset( "vid", "201", "{}" );
        try( Socket y_cor=Login( 201, 1 ) ){  //** un vid corto llega como Integer
            assertTrue( Admin( "{\"accion\":\"ota\",\"vid\":201,\"ota\":\"0A0B0C0D0E\"}" ).get( 1 ).contains( "Enviado" ) );
            assertEquals( "0A0B0C0D0E", Leer( y_cor ) );
        }
    }
    
    @Test
    @Order( 8 )
    void barridoEnviaLaOtaEncoladaUnaVezYCortaLaBaja() throws Exception {
        // The OTA is stored in the hash before the tracker connects.
        C_Prueba.S_REDIS.hset( "vid", String.valueOf( VID+5 ), "{\"ota\":\"0A0B0C0D0E\"}" );
        try( Socket y_con=Rastreador( "127.0.0.1" ) ){  //** la OTA encolada tambien se envia al conectarse
            final String y_res=Enviar( y_con, Trama( 0x25, 0x01, 1, VID+5, 15 ) );
            // The OTA may come in the same read as the 30-character ACK or in the next read, so
            // both are accepted.
            assertEquals( "0A0B0C0D0E", y_res.length()>30?y_res.substring( 30 ):Leer( y_con ) );
            Esperar( () -> !C_Prueba.S_REDIS.hget( "vid", String.valueOf( VID+5 ) ).contains( "ota" ) );
            assertEquals( "{}", C_Prueba.S_REDIS.hget( "vid", String.valueOf( VID+5 ) ) );  //** sin "fail": fue enviada
        }
        try( Socket y_ota=Login( VID+6, 1 ); Socket y_baja=Login( VID+7, 1 ) ){
            // The OTA is stored while VID+6 is already connected, and VID+7 is dropped with baja
            // while its socket is open.
            C_Prueba.S_REDIS.hset( "vid", String.valueOf( VID+6 ), "{\"ota\":\"0102030405\",\"tag\":\"cola\"}" );
            Admin( "{\"accion\":\"baja\",\"vid\":"+( VID+7 )+"}" );
            // The 5 s read covers the wait for the stored OTA; the later 3 s read with no data
            // shows it is not sent again.
            y_ota.setSoTimeout( 5000 );
            assertEquals( "0102030405", Leer( y_ota ) );
            y_ota.setSoTimeout( 3000 );
            assertEquals( "-", Leer( y_ota ) );  //** mas de dos barridos sin repetir
            assertFalse( C_Prueba.S_REDIS.hget( "vid", String.valueOf( VID+6 ) ).contains( "ota" ) );
            // The baja closes VID+7's socket and removes its hash field.
            assertEquals( "", Leer( y_baja ) );
            assertFalse( C_Prueba.S_REDIS.hexists( "vid", String.valueOf( VID+7 ) ) );
        }
    }
    
    @Test
    @Order( 9 )
    void rebootYLaSesionSigue() throws Exception {
        try( Socket y_soc=Login( VID, 1 ) ){  //** Redis corta al gateway: la lectura falla, el barrido no corta al movil y el reboot lo repone
            Cola( 1 );
            // Kills every normal Redis client connection while the tracker stays connected.
            C_Prueba.S_REDIS.clientKill( ClientKillParams.clientKillParams().type( ClientType.NORMAL ) );
            y_soc.setSoTimeout( 3000 );
            // "-" is a timeout: the tracker socket was neither closed nor written to.
            assertEquals( "-", Leer( y_soc ) );
        }
        // After reboot the test waits until admin answers again, and clears the queue so the count
        // below covers only the new session.
        assertEquals( "$<bye", Admin( "{\"accion\":\"reboot\"}" ).get( 1 ) );
        Thread.sleep( 3000 );
        C_Prueba.EsperarEnLinea();
        C_Prueba.S_REDIS.del( Iop.CONF.getCola() );
        try( Socket y_soc=Login( VID, 10 ) ){
            // Tangos 11 to 13 follow a login with tango 10, and each frame gets its 15-byte ACK.
            for( int y_i=11; y_i<14; y_i++ ) assertEquals( 30, Enviar( y_soc, Trama( 0x25, 0x03, y_i, VID, 16 ) ).length() );
            assertEquals( "-", Leer( y_soc ) );
            // Exactly four payloads, the login and three frames, were published after the restart.
            assertEquals( 4, Cola( 4 ).size() );
        }
    }
    
}
