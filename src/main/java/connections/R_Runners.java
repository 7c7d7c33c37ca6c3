/*
 * Serves one connected device. Proceder or Reconexion hands it a socket, streams and a first
 * frame; run then loops on result codes from the TOPFLY I/O layer, decodes each valid frame's
 * type, timestamp, transmission reason and position, and queues it through the inherited queue
 * methods. Reconexion runs on another thread: it closes the old streams and passes the new read
 * result through a synchronous handoff, which run collects before its next step. The loop ends on
 * timeout, link loss, too many consecutive bad frames, the global stop flag or an exception, and
 * then puts the vehicle id on the disconnection queue.
 */
package connections;

import static protocol.C_ProtocoloTOPFLY.DUPLICADO;
import static protocol.C_ProtocoloTOPFLY.LINK_OUT;
import static protocol.C_ProtocoloTOPFLY.TRAMA_ERROR;
import static protocol.C_ProtocoloTOPFLY.TTL_OUT;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.AbstractQueue;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import protocol.C_ProtocoloTOPFLY;
import protocol.C_ProtocoloTOPFLY_IO;

public final class R_Runners extends A_QueuesAdmin implements Runnable 
{
    private final Logger LOG = C_Logger.getLogger(R_Runners.class);
    
    /**
     * Global stop flag shared by all runners; run checks it after each frame read and while
     * waiting for a reconnection handoff.
     */
    public static volatile boolean S_FINAL;
      
    /**
     * Handoff between Reconexion and run. A SynchronousQueue holds nothing, so an offer only
     * succeeds while run is waiting in Colision's poll.
     */
    private final BlockingQueue<Integer> COLIX = new SynchronousQueue<>(); 
    private final BlockingQueue<Long> DESCONECTADOS;  
   
    private final C_ProtocoloTOPFLY_IO PROTO;  
    
    /**
     * Number of consecutive bad frames after which run drops the connection, taken from
     * configuration.
     */
    private final int TERR;
         
    /**
     * Frame layouts keyed by type byte; each may hold 1-based field numbers (time, razon, lbs,
     * coo), a gnss flag and a suceso list of reason codes.
     */
    private final Map<Byte, JSONObject> TIPOS;
    
    /**
     * Reused buffer for the byte-reversed coordinate hex built in Coordenadas.
     */
    private final StringBuilder SUBC =  new StringBuilder();   
       
    /**
     * x_apagar lets run's finally skip a second close after Apagar; x_coli tells run that a
     * reconnection result is pending.
     */
    private volatile boolean x_apagar = false, x_coli = false;
    
    /**
     * Last result from the protocol layer: one of the status constants, or any other value for a
     * valid frame in TRAMA.
     */
    private volatile int x_res = 0;
    
    private volatile boolean x_run = false;
    
    // Datos de Conexion Interna
    private JSONObject x_gnss;  
    private Socket x_soc;
    /**
     * x_g is the hex-character offset of the field last located by Posicion, or -1 when the layout
     * lacks it.
     */
    private int x_razon = 0, x_g = 0;       
    
    // Coodenadas    
    private float x_alt = 0.0F, x_lat = 0.0F, x_lon = 0.0F, x_vel = 0.0F;
    private int x_azm = 0;
    
    // Mensaje de ESTADO
    private byte x_tipo; 
       
    public R_Runners(AbstractQueue<String> _buffer, BlockingQueue<Long> _descon)
    {
        super(_buffer);          
        DESCONECTADOS = _descon; 
        TERR = Iop.CONF.getMonitorError();  
        C_ProtocoloTOPFLY y_proto = new C_ProtocoloTOPFLY();
        // The I/O layer's ACK settings and the GNSS layouts come from the same protocol instance.
        PROTO = new C_ProtocoloTOPFLY_IO(y_proto.getNeedACK());    
        TIPOS = y_proto.getHaveGNSS();        
    }
       
    // 1era Conexion
    public void Proceder( long _vid, Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, String _ip, int _tipo, int _tango, int _csum, String _trama, AtomicInteger _consec, AtomicInteger _csumprevio)
    {
        // Clears flags a previous Apagar or Reconexion may have left set.
        x_apagar = false;       
        x_coli = false;
        x_soc = _soc;
        super.setInicializa(_vid, _ip, _consec);        
        // This first result is handled by run before any further frame is read.
        x_res = PROTO.Iniciar(_vid, _entt, _salt, _tipo, _tango, _csum, _csumprevio); 
        if(TRAMA.length() > 0)
            TRAMA.delete(0, TRAMA.length());
        TRAMA.append(_trama);
    }
               
    public boolean Reconexion(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, String _ip, int _tipo, int _tango, int _cks, String _trama)
    {       
        // Returns false when no running loop exists to take the new socket.
        if(!x_run) return false;
        
        try
        {
            LOG.info( "VId: "+ z_vid +" Reconexion por IP change: "+  z_ip + " --> " + _ip);            
            // Set before closing, so whatever run's pending read returns on the closed stream is
            // replaced in Colision by the new result.
            x_coli = true;              
            CierraStreams();            
            x_soc = _soc;           
            z_ip = _ip;            
            // The new frame is placed in TRAMA before the result is offered, so run sees both
            // together.
            if(TRAMA.length() > 0)
                TRAMA.delete(0, TRAMA.length());
            TRAMA.append(_trama);
            // Waits up to 2 seconds for run to take the reactivated result; the offer's outcome
            // isn't checked and true is returned either way.
            COLIX.offer(PROTO.Reactivar(_entt, _salt, _tipo, _tango, _cks), 2, TimeUnit.SECONDS);
            return true;
        }
        catch (InterruptedException e)
        {
            LOG.error("ReConexion {}",e.getMessage());
            return false;
        }
    }
    
    public boolean SendOTA(String _ota, String _tag)
    {
        if(x_apagar) return false;
        if(_ota == null) return false;
        // Commands shorter than 5 characters after trimming are rejected, like null ones.
        if(_ota.trim().length() < 5) return false;
        if(!PROTO.setEnviaOTA(_ota.trim()))
            return false;
        try 
        {
            // A queueing failure is only logged; PROTO already accepted the command, so true is
            // still returned.
            super.EncolarOta(_ota, _tag);            
        } 
        catch (Exception e) 
        {
            LOG.error("Notificacion de OTA no enviado por saturacion de Buffer");
        }
        return true;        
    }
            
    public void Apagar()
    {
        // Set first, so SendOTA starts refusing and run's finally skips a second close.
        x_apagar = true;        
        CierraStreams();
    }    
           
    /**
     * Synchronized because it runs on the caller's thread for Apagar and Reconexion and on the
     * runner's thread at exit.
     */
    private synchronized void CierraStreams()
    {
        try
        {
            PROTO.Cerrar();
        }
        catch (Exception e)
        {
            LOG.error("IOstream Close {}",e.getMessage());
        }        
        try
        {
            // The socket stays null until Proceder sets it.
            if(x_soc == null) return;
            if(!x_soc.isClosed())
                x_soc.close();            
        }
        catch (IOException e) 
        {
            LOG.error("Socket Close {}",e.getMessage());
        }
    }
           
    @Override
    public void run() 
    { 
        x_run = true; 
        boolean y_off;
        // Counts consecutive bad frames; valid and duplicate frames reset it.
        int y_nerr = 0;         
        try                       
        {            
            while(true)            
            {
                y_off = false;
                // A pending reconnection replaces the last result with the one from the new
                // streams, or stops the loop if S_FINAL is set while waiting.
                if(x_coli) y_off = Colision();                                               
                switch(x_res)
                {
                    case TTL_OUT:
                        y_off = true;
                        LOG.info( "Cliente: "  + z_ip + " del Vid: " + z_vid + " Inactivo en Time Out (TTL Expiro)");                         
                        break; 
                    case DUPLICADO:
                        FechaUnix();                        
                        super.EncolarDuplicado(PROTO.getTango());                        
                        LOG.info( "Vid: "+  z_vid + " Trama Duplicada: " + TRAMA);
                        TRAMA.delete(0, TRAMA.length());
                        y_nerr = 0;
                        break;
                    case TRAMA_ERROR:                        
                        y_nerr++;  
                        super.EncolarError();                        
                        // With TERR 3, the third bad frame in a row ends the connection; with TERR
                        // 0 or less, the first one does.
                        y_off = y_nerr >= TERR; 
                        LOG.info( "Trama Erronea: "+ y_nerr +"/"+ TERR + ": " + TRAMA);                       
                        break;
                    case LINK_OUT:
                        y_off = true; 
                        LOG.info( "Cliente " + z_ip + " del Vid: "+  z_vid + " se Desconecto");                        
                        break;
                    default:        
                        FechaUnix();  
                        // 0 means a plain frame, 1 a reason only, 2 a position only, and 3 both.
                        switch(procesaTipo())
                        {
                            case 0:
                                super.EncolarTrama0(PROTO.getTango());
                                break;
                            case 1:                            
                                super.EncolarTrama1(PROTO.getTango(), x_razon);
                                break;
                            case 2:                              
                                super.EncolarTrama2(PROTO.getTango(), x_lat, x_lon, x_alt, x_vel, x_azm);
                                break;
                            case 3:                                       
                                super.EncolarTrama3(PROTO.getTango(), x_lat, x_lon, x_alt, x_vel, x_azm, x_razon);
                                break;
                        }
                        y_nerr = 0;
                        break;                   
                }
                if(y_off) break;
                // Reads the next frame into TRAMA; its code is handled on the next pass.
                x_res = PROTO.getTramas(TRAMA);
                if(S_FINAL) break;
            } 
        }
        catch (Exception e) 
        {
            LOG.error(z_vid +  "Run IO desconexion " + z_ip + " : " + e.getMessage());            
        }
        finally        
        {
            x_run = false;
            // After Apagar the streams are already closed.
            if(!x_apagar)
                CierraStreams();
            z_ip = "";
            try
            {
                // Reports the vehicle as gone on every exit path.
                DESCONECTADOS.put(z_vid);                                
            }
            catch (InterruptedException e)          
            { 
                LOG.error("{}: Secuencia de conexion {}", getClass().getName(), e.getMessage());
            }            
        }                    
    }
    
    private void FechaUnix()
    {
        // Sets z_tipo and z_tim from the current frame, and x_gnss for procesaTipo.
        x_tipo = PROTO.getTipo();        
        try
        {
            switch(x_tipo)
            {
                case 0x00: case 0x01: case 0x02: case 0x03: case 0x04:
                case 0x05: case 0x06: case 0x07: case 0x08: case 0x09:
                    z_tipo = x_tipo;
                    break;
                case 0x10: case 0x11: case 0x12: case 0x13: case 0x14: 
                case 0x15: case 0x16: case 0x17: case 0x18: case 0x19:
                    // Types 0x10–0x19 map to 10–19; for example, 0x12 (18) becomes 12.
                    z_tipo = x_tipo - 6;
                    break;
                default:
                    // Negative type bytes (0x80 and above) become 81; any other unlisted type
                    // becomes 0.
                    z_tipo = x_tipo < 0 ? 81 : 0;
                    break;
            } 
            // A type with no layout falls back to the receive time and type 0.
            if(!TIPOS.containsKey(x_tipo))
            {   
                z_tim = Instant.now().getEpochSecond();
                z_tipo = 0;
                x_gnss = null;
                return;
            }
            x_gnss = TIPOS.get(x_tipo);            
            Posicion("time");
            // x_g is 0 when time is field 1, so that position is treated like a missing field.
            if(x_g <=0)
            {   z_tim = Instant.now().getEpochSecond(); return;}           
            int[] y_tm = {0,0,0,0,0,0};
            // Reads six two-digit decimal pairs (year, month, day, hour, minute, second), with the
            // year counted from 2000; the result is taken as UTC.
            for(int y_i = x_g, y_j = 0; y_i < x_g + 12; y_i += 2, y_j++)
            {
                y_tm[y_j] = Integer.parseInt(TRAMA.substring(y_i, y_i + 2));
                if(y_j == 0) // year
                    y_tm[0] += 2000;
            }
            LocalDateTime y_fec = LocalDateTime.of(y_tm[0], y_tm[1], y_tm[2], y_tm[3], y_tm[4], y_tm[5]);
            z_tim = y_fec.toEpochSecond(ZoneOffset.UTC);             
        }
        catch(NumberFormatException | DateTimeException e)
        {
            // Non-digit pairs or impossible dates fall back to the receive time and type 0; an
            // index past the frame's end isn't caught here.
            z_tipo = 0;
            z_tim = Instant.now().getEpochSecond(); 
        }      
    }  
    
    private void Posicion(String _p)
    {
        // Turns a 1-based byte field number into its hex-character offset: field 5 gives 8 and
        // field 1 gives 0.
        x_g = x_gnss.has(_p) ? (x_gnss.getInt(_p) * 2) - 2 : -1;  
    }
    
    private int procesaTipo()
    {
        // -1 means no reason was read; Coordenadas sets 0 when it rejects a fix.
        x_razon =  -1;
        try
        {
            if(x_gnss == null) 
                return 0;           

            if(!x_gnss.has("gnss")) 
                return 0;

            if(!x_gnss.getBoolean("gnss")) 
                return 0;          

            RazonTransmision();          

            // With a suceso list, a position is attached only for listed reasons; otherwise the
            // result is 1, even when no reason was read.
            if(x_gnss.has("suceso"))
            {
                if(sucesosGNSS() && x_gnss.has("lbs") && modoLBS() && Coordenadas())
                    return 3;                                 
                
                return 1;         
            }
            if(x_gnss.has("lbs") && modoLBS() && Coordenadas())
            {
                if(x_razon >= 0) return 3;
                return 2;
            }
            
            // Reached with x_razon 0 after Coordenadas rejects a fix, so such a frame returns 1
            // even without a reason field.
            if(x_razon < 0) 
                return 0;
            
            return 1;            
        }
        catch(JSONException e)
        {
            return 0;
        }  
    }
    
    private void RazonTransmision()
    {
        Posicion("razon");  
        if(x_g <=0)
            return;
        // The reason byte is read as decimal digits, so "12" gives 12 but "1A" gives 0.
        String y_hx = TRAMA.substring(x_g, x_g + 2);        
        if(y_hx.matches("-?\\d+"))         
            x_razon = Integer.parseInt(y_hx);
        else 
            x_razon = 0; 
    }
    
    private boolean sucesosGNSS()
    {
        if(x_razon <= 0) return false;        
        JSONArray y_ja = x_gnss.getJSONArray("suceso");
        for(int y_i = 0; y_i < y_ja.length(); y_i++ )
        {
            if(x_razon == y_ja.getInt(y_i))            
                return true;            
        }
        return false;
    }
    
    private boolean modoLBS()
    {
        Posicion("lbs");
        // Offsets below 10 (fields 1–5) count as absent.
        if(x_g < 10) 
        {  return false; }       
        String y_hx = TRAMA.substring(x_g, x_g + 2);
        int y_l = Integer.parseInt(y_hx, 16);        
        // Tests bit 0x40 of the status byte: "4C" gives 64 and true, while "3F" gives 0 and false.
        y_l &= 64;         
        return y_l > 0;       
    }
     
    private boolean Coordenadas()
    {    
        Posicion("coo");
        if(x_g < 10) 
        { return false; }
        
        if(!SUBC.isEmpty()) SUBC.setLength(0);            
        // Copies the 12 coordinate bytes in reverse order, turning little-endian floats into
        // big-endian hex. The first 8 characters then come from bytes 8–11 (latitude), the next 8
        // from bytes 4–7 (longitude) and the last 8 from bytes 0–3 (altitude).
        for(int y_i = x_g + 22; y_i >= x_g; y_i -= 2)
            SUBC.append(TRAMA.substring(y_i, y_i + 2));     
        
        // Parsed as long and narrowed because hex values from 80000000 up overflow
        // Integer.parseInt; for example, bytes 0000803F reverse to 3F800000, which is 1.0.
        int y_l = (int) Long.parseLong(SUBC.substring(0, 8),16);
        x_lat = Float.intBitsToFloat(y_l);                    
        y_l = (int) Long.parseLong(SUBC.substring(8, 16),16);
        x_lon = Float.intBitsToFloat(y_l); 
        
        y_l = (int) Long.parseLong(SUBC.substring(16),16);
        x_alt = Float.intBitsToFloat(y_l);        
     
        // A fix within one degree of 0,0, or one out of range, is dropped and the reason reset to
        // 0.
        if(Math.abs(x_lat) < 1 && Math.abs(x_lon) < 1)  
        { x_razon = 0; return false; }
        if(Math.abs(x_lat) > 90 || Math.abs(x_lon) > 180)  
        { x_razon = 0; return false; }
        
        // Speed is four decimal digits in tenths right after the coordinates: "0452" gives 45.2.
        x_vel = Integer.parseInt( TRAMA.substring(x_g + 24, x_g + 28)) / 10.0F;   
        // Heading is only read when moving; below speed 1 it is -1.
        if(Math.abs(x_vel) >= 1)
        {
            x_azm = Integer.parseInt( TRAMA.substring(x_g + 28, x_g + 32)); 
        } 
        else         
            x_azm = -1;
       
        return true;
    }
       
    private boolean Colision() throws InterruptedException
    {
        Integer y_res;
        // Polls in one-second steps, so a global stop is noticed while no reconnection result
        // arrives.
        while((y_res = COLIX.poll(1, TimeUnit.SECONDS)) == null)         
            if(S_FINAL) return true;
        x_res = y_res;
        x_coli = false;
        return false;
    }
}
