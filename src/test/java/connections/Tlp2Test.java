/*
 * Runs one session against a gateway started with PROTOCOLO TLP-2 on port 15027. Frames there use
 * header 0x27, and the 0x04 position frame has its own field layout. That frame is answered with a
 * 16-byte ACK.
 */
package connections;

import static iop.C_Prueba.Cola;
import static iop.C_Prueba.Coordenadas;
import static iop.C_Prueba.Enviar;
import static iop.C_Prueba.Poner;
import static iop.C_Prueba.Rastreador;
import static iop.C_Prueba.Trama;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iop.C_Prueba;

import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//** La misma sesion con PROTOCOLO=27 (TLP-2, cabecera 0x27)
class Tlp2Test {
    
    private static final long VID=860000000000301L;
    
    @BeforeAll
    static void Arrancar() throws Exception {
        // Only protocol, port and queue key differ from config.properties, and the VID is
        // registered before the test.
        C_Prueba.Arrancar( Map.of( "PROTOCOLO", "TLP-2", "PUERTO", "15027", "COLA", "iop:prueba:tlp2" ) );
        C_Prueba.S_REDIS.hset( "vid", String.valueOf( VID ), "{}" );
    }
    
    @AfterAll
    static void Limpiar(){
        C_Prueba.S_REDIS.hdel( "vid", String.valueOf( VID ) );
    }
    
    @Test
    void sesionTlp2() throws Exception {
        try( Socket y_soc=Rastreador( "127.0.0.1" ) ){
            assertEquals( "272701000F0001"+"0860000000000301", Enviar( y_soc, Trama( 0x27, 0x01, 1, VID, 15 ) ) );
            //** 0x04: LBS en 16, razon en 17, fecha en 18, coordenadas en 24; ACK especial de 16 bytes con la razon
            final byte[] y_gnss=Poner( Poner( Poner( Poner( Trama( 0x27, 0x04, 2, VID, 39 ), 16, "40" ), 17, "21" ), 18, "261211103000" ),
                    24, Coordenadas( -33.45F, -70.66F, 520F, "0453", "0180" ) );
            // ACK layout: 2727, type 04, length 0010 (16), tango 0002, the eight VID bytes, then
            // reason byte 21 taken from the frame.
            assertEquals( "2727040010000208600000000003"+"0121", Enviar( y_soc, y_gnss ) );
            final List <JSONObject> y_pay=Cola( 2 );
            assertEquals( "TLP-2", y_pay.get( 1 ).getString( "proto" ) );
            assertEquals( 4, y_pay.get( 1 ).getInt( "tipo" ) );
            assertEquals( 21, y_pay.get( 1 ).getInt( "razon" ) );
            // The date bytes 261211103000 give mux_time 1796985000, the same value as under header
            // 0x25.
            assertEquals( 1796985000L, y_pay.get( 1 ).getLong( "mux_time" ) );
            assertEquals( -33.45, y_pay.get( 1 ).getJSONObject( "gnss" ).getJSONArray( "latlon" ).getDouble( 0 ), 1e-4 );
        }
    }
    
}
