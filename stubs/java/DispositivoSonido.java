/*
 * Java Sound mixer provider with one output line that appends the bytes written to the file named
 * by "msxemu.audio" and paces each write to the line's frame rate.
 */
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN (stubs/) for a sound device, for machines without a sound card: a Java Sound
 * MixerProvider whose SourceDataLine takes the bytes at the line's real rate (a write blocks for as
 * long as its samples last) and appends them to the file named by the system property
 * "msxemu.audio" (none: the bytes are dropped), so that a run can be measured.
 */
public class DispositivoSonido extends MixerProvider {

 static final Mixer.Info INFO=new Mixer.Info("MsxEmu file line","MsxEmu stubs","SourceDataLine into a file","1.0"){};

 public Mixer.Info[] getMixerInfo(){ return new Mixer.Info[]{INFO}; }

 public Mixer getMixer(Mixer.Info info){ return info==null||info==INFO ? new Linea(null) : null; }

 //el mezclador y su unica linea
 static class Linea implements Mixer, SourceDataLine {

  private AudioFormat formato;
  private OutputStream archivo;
  private boolean abierta, enMarcha;
  private long tramas, base;                      //tramas escritas y cuando empezo a sonar la primera

  Linea(AudioFormat formato){
   this.formato= formato!=null ? formato : new AudioFormat(8000,8,1,true,false);
  }

  public Line.Info getLineInfo(){ return new DataLine.Info(SourceDataLine.class,formato); }
  public Mixer.Info getMixerInfo(){ return INFO; }
  public Line.Info[] getSourceLineInfo(){ return new Line.Info[]{getLineInfo()}; }
  public Line.Info[] getTargetLineInfo(){ return new Line.Info[0]; }
  public Line.Info[] getSourceLineInfo(Line.Info info){ return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
  public Line.Info[] getTargetLineInfo(Line.Info info){ return getTargetLineInfo(); }
  public boolean isLineSupported(Line.Info info){ return info.getLineClass().isAssignableFrom(SourceDataLine.class); }

  public Line getLine(Line.Info info){
   AudioFormat[] formatos= info instanceof DataLine.Info ? ((DataLine.Info)info).getFormats() : new AudioFormat[0];
   return new Linea(formatos.length>0 ? formatos[0] : null);
  }

  public int getMaxLines(Line.Info info){ return AudioSystem.NOT_SPECIFIED; }
  public Line[] getSourceLines(){ return new Line[0]; }
  public Line[] getTargetLines(){ return new Line[0]; }
  public void synchronize(Line[] lines,boolean maintainSync){ throw new IllegalArgumentException(); }
  public void unsynchronize(Line[] lines){ throw new IllegalArgumentException(); }
  public boolean isSynchronizationSupported(Line[] lines,boolean maintainSync){ return false; }

  public void open(AudioFormat formato,int bufferSize){ open(formato); }
  public void open(AudioFormat formato){ this.formato=formato; open(); }

  public synchronized void open(){
   if(abierta) return;
   String nombre=System.getProperty("msxemu.audio");
   try{ archivo= nombre!=null ? new FileOutputStream(nombre,true) : null; }
   catch(Exception e){ throw new IllegalStateException(e); }
   abierta=true;
  }

  public synchronized void close(){
   abierta=enMarcha=false;
   try{ if(archivo!=null) archivo.close(); }
   catch(Exception e){}
  }

  //escribe y espera lo que duran las tramas
  public int write(byte[] b,int off,int len){
   long ahora=System.nanoTime(), n=len/formato.getFrameSize();
   synchronized(this){
    if(!abierta) return 0;
    try{ if(archivo!=null) archivo.write(b,off,len); }
    catch(Exception e){ throw new IllegalStateException(e); }
    // Unlike Java Sound lines, which return once the data fits in their buffer, each write sleeps
    // until its frames would have played. When the earlier frames have already finished, timing
    // restarts at this write: at 8000 frames per second, 800 bytes of 8-bit mono sleep about 100
    // ms.
    if(base+(long)(tramas*1e9/formato.getFrameRate())<ahora){ base=ahora; tramas=0; }
    tramas+=n;
    ahora=base+(long)(tramas*1e9/formato.getFrameRate())-ahora;
   }
   try{ Thread.sleep(ahora/1000000,(int)(ahora%1000000)); }
   catch(InterruptedException e){}
   return len;
  }

  public boolean isOpen(){ return abierta; }
  public void start(){ enMarcha=true; }
  public void stop(){ enMarcha=false; }
  public boolean isRunning(){ return enMarcha; }
  public boolean isActive(){ return enMarcha; }
  /**
   * These do nothing here, unlike Java Sound, where drain waits for queued data and flush discards
   * it. Listeners are never called.
   */
  public void drain(){}
  public void flush(){}
  public AudioFormat getFormat(){ return formato; }
  public int getBufferSize(){ return (int)formato.getFrameRate()*formato.getFrameSize()/10; }
  public int available(){ return getBufferSize(); }
  public int getFramePosition(){ return (int)tramas; }
  public long getLongFramePosition(){ return tramas; }
  public long getMicrosecondPosition(){ return (long)(tramas*1e6/formato.getFrameRate()); }
  public float getLevel(){ return AudioSystem.NOT_SPECIFIED; }
  public Control[] getControls(){ return new Control[0]; }
  public boolean isControlSupported(Control.Type control){ return false; }
  public Control getControl(Control.Type control){ throw new IllegalArgumentException("no controls"); }
  public void addLineListener(LineListener listener){}
  public void removeLineListener(LineListener listener){}
 }

}
