package ru.dorlenix.check;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one USB device, with at most one open CDC ACM port.
 */
final class AndroidUsb implements SerialBridge.Usb {
    interface ReaderLog { void record(String event); }
    interface Failure { void accept(AndroidUsb usb, UsbReader.Failure failure); }

    private final ReaderLog log;
    private final String portPrefix;
    private final Failure failure;
    private final UsbManager manager; private final UsbDevice device;
    private volatile UsbSerialPort port; private volatile UsbDeviceConnection connection;
    private volatile UsbWriter writer; private Thread reader; private volatile UsbReader activeReader;
    private String portId = "none";
    private int readTimeout, writeTimeout, baudrate;
    private Long closeRequestedNs; private SerialBridge.CloseReason closeReason;
    AndroidUsb(UsbManager manager, UsbDevice device, Failure failure, String portPrefix, ReaderLog log) {
        this.log=log; this.manager=manager; this.device=device; this.failure=failure; this.portPrefix=portPrefix;
        // This flag is static in the library, so it affects every port.
        CommonUsbSerialPort.DEBUG=false;
    }
    AndroidUsb(UsbManager manager, UsbDevice device, Failure failure) { this(manager, device, failure, ""); }
    AndroidUsb(UsbManager manager, UsbDevice device, Failure failure, String prefix) { this(manager, device, failure, prefix, reason -> {}); }

    public String identity() { return portPrefix; }
    /**
     * A reader from an earlier open no longer matches and is treated as stale.
     */
    public boolean ownsReader(UsbReader reader) { return activeReader == reader; }
    public UsbReader.Failure readFailure() { UsbReader current=activeReader; return current==null?null:current.failure(); }

    public Boolean present(){return manager.getDeviceList().containsKey(device.getDeviceName());}
    boolean permissionGranted(){return manager.hasPermission(device);}    
    static boolean isAcm(UsbDevice device){
        for(int i=0;i<device.getInterfaceCount();i++){
            UsbInterface current=device.getInterface(i);
            if(current.getInterfaceClass()==UsbConstants.USB_CLASS_COMM&&current.getInterfaceSubclass()==0x02)return true;
        }
        return false;
    }
    public JSONArray ports() {
        if(!present())throw WireJson.fault("USB_NOT_CONNECTED");
        List<UsbSerialPort> ports=new CdcAcmSerialDriver(device).getPorts();
        if(ports.size()>16)throw WireJson.fault("TOO_MANY_PORTS");
        JSONArray result=new JSONArray();
        // Port ids are the prefix plus "acm" plus the index. For example, prefix "u1-" gives
        // "u1-acm0".
        for(int i=0;i<ports.size();i++)result.put(WireJson.obj("port_id",
                portPrefix+"acm"+i,"vid",device.getVendorId(),"pid",device.getProductId(),
                "interface","CDC ACM "+i,"description","USB CDC ACM"
        ));
        return result;
    }
    public void open(String selected,JSONObject settings,RxBuffer buffer) throws Exception {
        if(port!=null)throw WireJson.fault("PORT_BUSY");
        if(!permissionGranted())throw WireJson.fault("USB_PERMISSION_DENIED");
        JSONArray descriptors=ports();
        int index=-1;
        // If several ports match, the last match wins. The index is then applied to a fresh port
        // list, which is range-checked below.
        for(int i=0;i<descriptors.length();i++)if(selected.equals(descriptors.optJSONObject(i).optString("port_id")))index=i;
        List<UsbSerialPort> ports=new CdcAcmSerialDriver(device).getPorts();
        if(index<0||index>=ports.size())throw WireJson.fault("PORT_NOT_AVAILABLE");
        readTimeout=settings.optInt("read_timeout_ms"); writeTimeout=settings.optInt("write_timeout_ms");
        // Read timeout must be 1..1000 ms and write timeout 1..30000 ms. A missing key reads as 0
        // and is rejected. Baudrate above the int range is rejected so optInt cannot wrap it.
        if(!(1<=readTimeout&&readTimeout<=1000)||!(1<=writeTimeout&&writeTimeout<=30000)||settings.optLong("baudrate")>Integer.MAX_VALUE)throw WireJson.fault("UNSUPPORTED_SETTINGS");
        connection=manager.openDevice(device); if(connection==null)throw WireJson.fault("USB_PERMISSION_DENIED");
        // State left from the previous session is reset. The port is assigned before the try
        // block, so a failed open still closes it.
        portId=selected; closeRequestedNs=null; closeReason=null; writer=null;
        port=ports.get(index);
        try {
            port.open(connection);
            baudrate=settings.optInt("baudrate");
            port.setParameters(baudrate,8,UsbSerialPort.STOPBITS_1,UsbSerialPort.PARITY_NONE);
            port.setFlowControl(UsbSerialPort.FlowControl.NONE);
            port.setDTR(settings.optBoolean("dtr")); port.setRTS(settings.optBoolean("rts"));
            Log.i("TBoxRemote", "USB open "+selected+" baud="+baudrate+" dtr="+settings.optBoolean("dtr")+" rts="+settings.optBoolean("rts"));
            // These locals keep the reader on this port and timeout even after the fields change.
            UsbSerialPort opened=port; int timeout=readTimeout;
            UsbReader session=new UsbReader(buffer,new UsbReader.Input(){
                public int read(byte[] bytes) throws IOException { return opened.read(bytes,timeout); }
                public Boolean present(){return AndroidUsb.this.present();}
                public Boolean isOpen(){return opened.isOpen();}
            },SystemClock::elapsedRealtimeNanos,new UsbReader.Listener(){
                public void failed(UsbReader.Failure value){ failure.accept(AndroidUsb.this,value); }
                public void diagnostic(String event){ log.record(event+" usb="+portPrefix);}
            },portPrefix,selected,timeout);
            // The active reader is set before the thread starts, so ownsReader() is true as soon
            // as the reader runs.
            activeReader=session;
            writer=new UsbWriter(portPrefix,selected,session.id,writeTimeout,SystemClock::elapsedRealtimeNanos,log::record);
            reader=new Thread(session,"tbox-usb-rx");reader.start();
            log.record("event=usb_open usb="+portPrefix+" reader="+session.id+" port="+selected+" read_timeout_ms="+timeout+" baud="+baudrate+" dtr="+settings.optBoolean("dtr")+" rts="+settings.optBoolean("rts"));
        } catch(Exception err) {
            log.record("event=usb_open_error exception="+err.getClass().getName()+" usb="+portPrefix);
            // OPEN_FAILED is recorded first, so close() keeps it instead of BRIDGE_STOP. The error
            // is then rethrown.
            closeRequested(SerialBridge.CloseReason.OPEN_FAILED);close();throw err;}
    }

    /**
     * Only keys that are present are applied. Framing always stays 8 data bits, 1 stop bit, no
     * parity.
     */
    public void configure(JSONObject settings)throws Exception{
        UsbSerialPort current=port; if(current==null)throw WireJson.fault("USB_NOT_CONNECTED");
        if(settings.has("baudrate")){
            if(settings.optLong("baudrate")>Integer.MAX_VALUE)throw WireJson.fault("UNSUPPORTED_SETTINGS");
            baudrate=settings.optInt("baudrate");
            current.setParameters(baudrate,8,UsbSerialPort.STOPBITS_1,UsbSerialPort.PARITY_NONE);
        }
        if(settings.has("dtr"))current.setDTR(settings.optBoolean("dtr"));
        if(settings.has("rts"))current.setRTS(settings.optBoolean("rts"));
    }
    public SerialBridge.WriteResult write(byte[] payload) {
        return write(payload,UsbWriter.localId());
    }
    public SerialBridge.WriteResult write(byte[] payload,String writeId){
        UsbDeviceConnection active=connection; UsbSerialPort opened=port;
        UsbWriter owner=writer;
        // Without an open writer, a temporary one with no reader id still produces a result.
        if(owner==null)owner=new UsbWriter(portPrefix,portId,null,writeTimeout,SystemClock::elapsedRealtimeNanos,log::record);
        return owner.write(writeId,payload,new UsbWriter.Input() {
            UsbEndpoint endpoint;
            public boolean available(){return active!=null&&opened!=null;}
            // This must run before transfer(), because it sets the endpoint.
            public Integer endpointAddress(){endpoint=opened.getWriteEndpoint();return endpoint.getAddress();}
            public int transfer(byte[] bytes,int timeout){return active.bulkTransfer(endpoint,bytes,bytes.length,timeout);}
            public Boolean connected(){
                // False once close() or a later open has replaced the snapshotted handles.
                return active!=null&&opened!=null&&connection==active&&port==opened;
            }
            public Boolean isOpen(){return opened!=null&&opened.isOpen();}
            public Boolean present(){return AndroidUsb.this.present();}
        });
    }

    public void stopReading()throws Exception{
        UsbReader current=activeReader;if(current!=null)current.stop();
        Thread thread=reader;
        if(thread!=null&&thread!=Thread.currentThread()){
            // Waits up to the read timeout plus 1000 ms (500 ms gives 1.5 s). The join is skipped
            // on the reader thread itself.
            thread.join(readTimeout+1000L);if(thread.isAlive())throw WireJson.fault("USB_READ_STOP_TIMEOUT");
        }
    }
    public synchronized void closeRequested(SerialBridge.CloseReason reason){
        // Only the first reason is kept until the next open resets it. Does nothing when nothing
        // is open.
        if(closeRequestedNs!=null||activeReader==null&&port==null&&connection==null)return;
        long now=SystemClock.elapsedRealtimeNanos(); closeRequestedNs=now; closeReason=reason;
        UsbReader current=activeReader; UsbWriter currentWriter=writer;
        if(currentWriter!=null)currentWriter.closeRequested(reason,now);
        if(current!=null)current.closeRequested(reason,now);
        log.record("event=usb_close_requested reason="+reason+" usb="+portPrefix+" reader="+(current==null?"none":current.id)+" port="+portId+" observed_ns="+now);
    }
    public synchronized void close(){
        if(activeReader==null&&port==null&&connection==null)return;
        closeRequested(SerialBridge.CloseReason.BRIDGE_STOP);
        UsbReader current=activeReader; activeReader=null;
        if(current!=null)current.stop();
        // Fields are nulled before the handles close, so concurrent writes see connected() as
        // false. The port closes before the connection.
        UsbSerialPort retiredPort=port;port=null;
        UsbDeviceConnection retiredConnection=connection;connection=null;
        String code="OK",exception="none";
        try{
            // A port IOException is logged and closing continues. A RuntimeException is recorded
            // and rethrown after the finally block logs it.
            if(retiredPort!=null)try{retiredPort.close();}catch(IOException err){code="USB_CLOSE_IO_EXCEPTION";exception=err.getClass().getName();log.record("event=usb_close_error code="+code+" exception="+exception+" usb="+portPrefix+" port="+portId);}
            if(retiredConnection!=null)retiredConnection.close();
        }catch(RuntimeException err){code="USB_CLOSE_EXCEPTION";exception=err.getClass().getName();throw err;}
        finally{
            UsbWriter currentWriter=writer;if(currentWriter!=null)currentWriter.end();
            log.record("event=usb_close reason="+closeReason+" code="+code+" exception="+exception+" usb="+portPrefix+" reader="+(current==null?"none":current.id)+" port="+portId+" observed_ns="+SystemClock.elapsedRealtimeNanos()+" close_requested_ns="+closeRequestedNs+(current==null?"":" "+current.queue.stats()));
        }
    }
    public Integer detach(){
        // DETACH is recorded first, and the reader is captured before close() clears it. Returns
        // null if stopping fails, and close() always runs.
        closeRequested(SerialBridge.CloseReason.DETACH); UsbReader current=activeReader;
        try{stopReading();return current==null?null:current.lost();}catch(Exception e){return null;}finally{close();}
    }
}
