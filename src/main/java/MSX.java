import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Maquina MSX1: un Z80 con cuatro slots primarios (BIOS en el 0, cartuchos en el 1 y el 2, 64 KB de
 * RAM en el 3), el VDP tms9128, el PPI con el teclado y el PSG que suena por PlayerThread.
 */
public class MSX extends Z80 {

 /**
  * 3579545/60 is 59659.08, and the fraction is dropped.
  */
 static final int CICLOS_FRAME=59659;              //3.579545 MHz / 60
 static final String[] TIPOS={"KONAMI","KONAMI_SCC","ASCII8","ASCII16"};   //tipos de megarom

 //tecla del PC que pulsa cada tecla de la matriz del MSX (fila*8+bit)
 int[] keyboard={
  KeyEvent.VK_0,KeyEvent.VK_1,KeyEvent.VK_2,KeyEvent.VK_3,KeyEvent.VK_4,KeyEvent.VK_5,KeyEvent.VK_6,KeyEvent.VK_7,
  KeyEvent.VK_8,KeyEvent.VK_9,KeyEvent.VK_MINUS,KeyEvent.VK_EQUALS,KeyEvent.VK_BACK_SLASH,KeyEvent.VK_OPEN_BRACKET,KeyEvent.VK_CLOSE_BRACKET,KeyEvent.VK_SEMICOLON,
  KeyEvent.VK_QUOTE,KeyEvent.VK_BACK_QUOTE,KeyEvent.VK_COMMA,KeyEvent.VK_PERIOD,KeyEvent.VK_SLASH,KeyEvent.VK_UNDEFINED,KeyEvent.VK_A,KeyEvent.VK_B,
  KeyEvent.VK_C,KeyEvent.VK_D,KeyEvent.VK_E,KeyEvent.VK_F,KeyEvent.VK_G,KeyEvent.VK_H,KeyEvent.VK_I,KeyEvent.VK_J,
  KeyEvent.VK_K,KeyEvent.VK_L,KeyEvent.VK_M,KeyEvent.VK_N,KeyEvent.VK_O,KeyEvent.VK_P,KeyEvent.VK_Q,KeyEvent.VK_R,
  KeyEvent.VK_S,KeyEvent.VK_T,KeyEvent.VK_U,KeyEvent.VK_V,KeyEvent.VK_W,KeyEvent.VK_X,KeyEvent.VK_Y,KeyEvent.VK_Z,
  KeyEvent.VK_SHIFT,KeyEvent.VK_CONTROL,KeyEvent.VK_ALT,KeyEvent.VK_CAPS_LOCK,KeyEvent.VK_ALT_GRAPH,KeyEvent.VK_F1,KeyEvent.VK_F2,KeyEvent.VK_F3,
  KeyEvent.VK_F4,KeyEvent.VK_F5,KeyEvent.VK_ESCAPE,KeyEvent.VK_TAB,KeyEvent.VK_PAUSE,KeyEvent.VK_BACK_SPACE,KeyEvent.VK_END,KeyEvent.VK_ENTER,
  KeyEvent.VK_SPACE,KeyEvent.VK_HOME,KeyEvent.VK_INSERT,KeyEvent.VK_DELETE,KeyEvent.VK_LEFT,KeyEvent.VK_UP,KeyEvent.VK_DOWN,KeyEvent.VK_RIGHT,
  KeyEvent.VK_MULTIPLY,KeyEvent.VK_ADD,KeyEvent.VK_DIVIDE,KeyEvent.VK_NUMPAD0,KeyEvent.VK_NUMPAD1,KeyEvent.VK_NUMPAD2,KeyEvent.VK_NUMPAD3,KeyEvent.VK_NUMPAD4,
  KeyEvent.VK_NUMPAD5,KeyEvent.VK_NUMPAD6,KeyEvent.VK_NUMPAD7,KeyEvent.VK_NUMPAD8,KeyEvent.VK_NUMPAD9,KeyEvent.VK_SUBTRACT,KeyEvent.VK_SEPARATOR,KeyEvent.VK_DECIMAL
 };

 private tms9128 vdp;
 /**
  * The first index is the slot and the second is dir>>13. Slot 3 is allocated in the constructor
  * and only ever cleared in place.
  */
 private byte[][][] slots=new byte[4][8][];        //cada slot en bloques de 8 KB; null no responde (0xFF)
 /**
  * Page p (dir>>14) takes its slot from bits 2p and 2p+1. For example, 0xAA puts slot 2 in all
  * four pages.
  */
 private int slotSel;                              //puerto 0xA8: dos bits por pagina de 16 KB
 private int[] filas=new int[16];                  //matriz del teclado, bit a 0 = pulsada
 private int ppiC;                                 //puerto 0xAA: fila del teclado en los bits 0-3
 private int regPSG;
 private int[] psg=new int[16];

 private byte[][] bancos;                          //cartucho en bancos de 8 KB
 private int tipo=-1, slotCart;                    //tipo de megarom (-1 ROM normal) y su slot

 private int vdpR1, latchVDP;                      //copia del registro 1 del VDP
 private boolean latchLleno;
 private boolean intVDP;                           //flag de frame pendiente de leer
 private int frameSkip=1;

 private volatile boolean fin, pausa, reinicio;
 private boolean sonido=true;
 private SourceDataLine linea;
 private PlayerThread player;

 public MSX(tms9128 vdp){
  this.vdp=vdp;
  for(int k=0; k<8; k++) slots[3][k]=new byte[0x2000];
  Arrays.fill(filas,0xFF);
 }

 //la CPU y los slots vuelven al estado de encendido al empezar el siguiente frame
 public void resetMSX(){ reinicio=true; }

 private void reinicia(){
  reset();
  slotSel=0;
  for(int k=0; k<8; k++) Arrays.fill(slots[3][k],(byte)0);
 }

 //C-BIOS: el principal en 0x0000 y el logo en 0x8000 del slot 0
 public void loadBiosRom(){
  // Main BIOS: 4 blocks (32 KB) at 0x0000-0x7FFF. Logo: 2 blocks (16 KB) at 0x8000-0xBFFF.
  System.arraycopy(bloques(recurso("/cbios_main_msx1.rom"),4),0,slots[0],0,4);
  System.arraycopy(bloques(recurso("/cbios_logo_msx1.rom"),2),0,slots[0],4,2);
 }

 //parte la ROM en n bloques de 8 KB; lo que falta al final es 0xFF
 private static byte[][] bloques(byte[] rom,int n){
  byte[][] b=new byte[n][];
  for(int k=0; k<n; k++){
   b[k]=Arrays.copyOfRange(rom,k*0x2000,k*0x2000+0x2000);
   // copyOfRange pads past the end with zeros, so the tail is overwritten with 0xFF. A 0x3000-byte
   // ROM gets block 1 filled with 0xFF from offset 0x1000.
   if(rom.length<k*0x2000+0x2000) Arrays.fill(b[k],Math.max(0,rom.length-k*0x2000),0x2000,(byte)0xFF);
  }
  return b;
 }

 private byte[] recurso(String nombre){
  // A missing resource gives a null stream, and the NullPointerException comes out as an
  // IllegalStateException naming the resource.
  try(InputStream in=getClass().getResourceAsStream(nombre)){ return in.readAllBytes(); }
  catch(Exception e){ throw new IllegalStateException("falta "+nombre,e); }
 }

 //mete el cartucho en el slot; si la URL no se puede leer el slot queda vacio
 public void loadRom(URL url,int slot,String megaromType){
  // The slot and the banks are cleared before reading. A failed read leaves an empty slot, and
  // with bancos null the writes never reach the mapper.
  slots[slot]=new byte[8][];
  bancos=null;
  byte[] rom;
  try(InputStream in=url.openStream()){ rom=in.readAllBytes(); }
  catch(Exception e){ return; }
  if(rom.length==0) return;
  // A null or unknown type gives -1, a plain ROM. Otherwise it is 0 KONAMI, 1 KONAMI_SCC, 2 ASCII8
  // or 3 ASCII16.
  tipo=Arrays.asList(TIPOS).indexOf(megaromType);
  slotCart=slot;
  // Rounds up to whole 8 KB banks: 0x3000 bytes gives 2.
  int n=(rom.length+0x1FFF)/0x2000;
  // ASCII16 switches pairs of banks, so the count is made even.
  if(tipo==3) n+=n&1;
  bancos=bloques(rom,n);
  // A plain ROM up to 32 KB starts at 0x4000, a bigger one at 0x0000, and only its first 64 KB is
  // mapped. A megaROM starts with banks 0-3 (mod n) at 0x4000-0xBFFF; for ASCII16 that is 0,1,0,1.
  if(tipo<0){
   int desde= rom.length>0x8000 ? 0 : 2;
   for(int k=0; k<n&&desde+k<8; k++) slots[slot][desde+k]=bancos[k];
  }
  else for(int k=2; k<6; k++) slots[slot][k]=bancos[(tipo==3 ? (k&1) : k-2)%n];
 }

 //escritura en el cartucho: cambia el banco que se ve en un bloque de 8 KB
 private void mapper(int dir,int v){
  int blq=-1, n=bancos.length;
  switch(tipo){
   // KONAMI: 0x4000-0x5FFF keeps bank 0, and a write anywhere in 0x6000-0xBFFF switches the block
   // it falls in.
   case 0: if(dir>=0x6000&&dir<0xC000) blq=dir>>13; break;
   // KONAMI_SCC: only writes at 0x5000-0x57FF, 0x7000-0x77FF, 0x9000-0x97FF and 0xB000-0xB7FF
   // switch a block.
   case 1: if(dir>=0x4000&&dir<0xC000&&(dir&0x1800)==0x1000) blq=dir>>13; break;
   // ASCII8: 0x6000, 0x6800, 0x7000 and 0x7800 (2 KB each) select the banks of blocks 2, 3, 4 and
   // 5.
   case 2: if(dir>=0x6000&&dir<0x8000) blq=2+((dir>>11)&3); break;
   case 3:
    // ASCII16: 0x6000-0x67FF switches 0x4000-0x7FFF and 0x7000-0x77FF switches 0x8000-0xBFFF.
    // Writes with bit 0x800 set are ignored.
    if(dir>=0x6000&&dir<0x8000&&(dir&0x800)==0){
     blq= (dir&0x1000)==0 ? 2 : 4;
     // A 16 KB page number becomes its first 8 KB bank: with 8 banks, 5 gives 5%4*2 = bank 2
     // (banks 2 and 3).
     v=v%(n/2)*2;
     slots[slotCart][blq]=bancos[v];
     slots[slotCart][blq+1]=bancos[v+1];
    }
    return;
  }
  // The bank number wraps: 9 on 8 banks gives bank 1.
  if(blq>=0) slots[slotCart][blq]=bancos[v%n];
 }

 int lee(int dir){
  // The page (dir>>14) picks the slot, and dir>>13 picks the 8 KB block inside it.
  byte[] b=slots[(slotSel>>((dir>>14)*2))&3][dir>>13];
  return b==null ? 0xFF : b[dir&0x1FFF]&0xFF;
 }

 void escribe(int dir,int v){
  int s=(slotSel>>((dir>>14)*2))&3;
  // Only slot 3 is RAM. A write to a megaROM's slot goes to its mapper and is otherwise lost.
  if(s==3) slots[3][dir>>13][dir&0x1FFF]=(byte)v;
  else if(s==slotCart&&bancos!=null&&tipo>=0) mapper(dir,v);
 }

 int entrada(int puerto){
  switch(puerto&0xFF){
   case 0x98: return vdp.lePortaDados();
   case 0x99:
    //el flag de frame tambien en los frames que no se pintan
    int v=vdp.lePortaComandos()|(intVDP?0x80:0);
    // Reading the status acknowledges the frame interrupt.
    intVDP=irq=false;
    return v;
   case 0xA2: return regPSG==14 ? 0x7F : psg[regPSG];     //registro 14: joystick sin pulsar
   case 0xA8: return slotSel;
   case 0xA9: return filas[ppiC&0x0F];
   case 0xAA: return ppiC;
   default: return 0xFF;
  }
 }

 void salida(int puerto,int v){
  switch(puerto&0xFF){
   case 0x98: vdp.escrevePortaDados(v); break;
   case 0x99:
    // Port 0x99 takes byte pairs. A pair whose second byte is 0x80|1 (register bits 0-2 only) is a
    // write to R1, whose bit 0x20 gates the interrupt line. Every byte still goes to the VDP.
    if(!latchLleno) latchVDP=v;
    else if((v&0xC7)==0x81){ vdpR1=latchVDP; irq=intVDP&&(vdpR1&0x20)!=0; }
    latchLleno=!latchLleno;
    vdp.escrevePortaComandos(v);
    break;
   case 0xA0: regPSG=v&0x0F; break;
   case 0xA1: escribePSG(regPSG,v); break;
   case 0xA8: slotSel=v; break;
   case 0xAA: ppiC=v; break;
   case 0xAB:
    //bit 7 a 0: pone o quita un bit del puerto C
    if((v&0x80)==0) ppiC= (v&1)!=0 ? ppiC|1<<((v>>1)&7) : ppiC&~(1<<((v>>1)&7));
    break;
  }
 }

 //los volumenes no llegan al generador mientras el sonido esta apagado
 private void escribePSG(int reg,int v){
  psg[reg]=v;
  PlayerThread p=player;
  // Registers 8-10 are the volumes.
  if(p!=null&&(sonido||reg<8||reg>10)) p.out8(reg,v);
 }

 public void setSonido(boolean sonido){
  this.sonido=sonido;
  PlayerThread p=player;
  // Muting zeroes the three volumes, and unmuting restores the stored ones.
  if(p!=null) for(int reg=8; reg<11; reg++) p.out8(reg, sonido ? psg[reg] : 0);
 }

 public void setFrameSkip(int frameSkip){ this.frameSkip=frameSkip; }

 public void pausaTotal(boolean pausa){ this.pausa=pausa; }

 public void end(){ fin=true; }

 //pulsa o suelta cada tecla del MSX asignada a la tecla del evento
 public void processEvent(AWTEvent event){
  if(!(event instanceof KeyEvent)) return;
  int id=event.getID(), codigo=((KeyEvent)event).getKeyCode();
  if(id!=KeyEvent.KEY_PRESSED&&id!=KeyEvent.KEY_RELEASED) return;
  for(int k=0; k<keyboard.length; k++)
   if(keyboard[k]==codigo){
    // Row k>>3, bit k&7. Every matrix entry mapped to the key changes, so a key listed twice
    // presses both.
    if(id==KeyEvent.KEY_PRESSED) filas[k>>3]&=~(1<<(k&7));
    else filas[k>>3]|=1<<(k&7);
   }
 }

 //bucle principal: un frame cada 1/60 s hasta end()
 public void execute(){
  fin=false;
  arrancaSonido();
  long siguiente=System.nanoTime();
  for(int frame=0; !fin; frame++){
   // After a pause the schedule restarts from now, so the time spent paused is not caught up in a
   // burst.
   while(pausa&&!fin){ duerme(20000000); siguiente=System.nanoTime(); }
   if(reinicio){ reinicio=false; reinicia(); }
   while(ciclos<CICLOS_FRAME) paso();
   // Cycles past the frame carry over to the next one.
   ciclos-=CICLOS_FRAME;
   if(frame%frameSkip==0) vdp.montaUsandoMemoria();
   intVDP=true;
   // The interrupt is raised only when R1 enables it. The flag is set either way.
   irq=(vdpR1&0x20)!=0;
   // 16666666 ns per frame, truncated.
   siguiente+=1000000000/60;
   // More than 100 ms late, the schedule restarts instead of running frames back to back.
   long espera=siguiente-System.nanoTime();
   if(espera>0) duerme(espera);
   else if(espera<-100000000) siguiente=System.nanoTime();      //no recupera los retrasos largos
  }
  PlayerThread p=player;
  player=null;
  if(p!=null) p.terminate();
 }

 private void duerme(long nanos){
  try{ Thread.sleep(nanos/1000000,(int)(nanos%1000000)); }
  catch(InterruptedException e){}
 }

 //abre la linea de sonido (8 bits con signo, mono, 8000 Hz); sin linea la maquina va en silencio
 private void arrancaSonido(){
  try{
   if(linea==null){
    SourceDataLine l=AudioSystem.getSourceDataLine(new AudioFormat(8000,8,1,true,false));
    l.open();
    l.start();
    linea=l;
   }
  }catch(Exception e){ return; }
  // Only reached with an open line; without one player stays null and escribePSG sends nothing.
  player=new PlayerThread(linea);
  // Replays the stored registers so the new generator starts in the machine's current sound state.
  for(int reg=0; reg<14; reg++) escribePSG(reg,psg[reg]);
  player.start();
 }

}
