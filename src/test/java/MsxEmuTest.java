import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The applet in a Frame with an AppletStub, as javaws runs it. */
class MsxEmuTest {

 //arranca el applet con los parametros "rom" y "megaromType" (null si no se dan)
 static MsxEmu arranca(String rom,String tipo) throws Exception {
  MsxEmu emu=new MsxEmu();
  emu.setStub(new AppletStub(){
   public boolean isActive(){ return true; }
   public URL getDocumentBase(){ return getCodeBase(); }
   public URL getCodeBase(){
    try{ return new File(".").getAbsoluteFile().toURI().toURL(); }
    catch(Exception e){ throw new RuntimeException(e); }
   }
   public String getParameter(String name){ return name.equals("rom") ? rom : name.equals("megaromType") ? tipo : null; }
   public AppletContext getAppletContext(){ return null; }
   public void appletResize(int width,int height){}
  });
  Frame frame=new Frame("MsxEmu");
  emu.setPreferredSize(new Dimension(512,384));
  frame.add(emu);
  frame.pack();
  frame.setVisible(true);
  emu.init();
  emu.start();
  // The result is not checked: if no machine appears within 10 s, the caller gets an emu whose msx
  // is still null.
  espera(()->emu.msx!=null,10000);
  return emu;
 }

 static void cierra(MsxEmu emu){
  emu.stop();
  Frame frame=(Frame)emu.getParent();
  frame.dispose();
 }

 //campo privado del applet, como los elementos del menu
 static Object campo(MsxEmu emu,String nombre) throws Exception {
  Field f=MsxEmu.class.getDeclaredField(nombre);
  f.setAccessible(true);
  return f.get(emu);
 }

 /**
  * The condition is tested before each 50 ms sleep, so one that already holds returns at once;
  * false comes only once ms have passed.
  */
 static boolean espera(BooleanSupplier condicion,long ms) throws InterruptedException {
  long fin=System.currentTimeMillis()+ms;
  while(!condicion.getAsBoolean()){
   if(System.currentTimeMillis()>fin) return false;
   Thread.sleep(50);
  }
  return true;
 }

 //los 16 KB de la VRAM leidos por los puertos del VDP con la maquina en pausa
 static String vram(MSX msx){
  msx.pausaTotal(true);
  try{
   Thread.sleep(100);
   // Two control bytes with 0x40 clear in the second set the read address to 0; each read of 0x98
   // then moves it on by one.
   msx.salida(0x99,0);
   msx.salida(0x99,0);
   StringBuilder sb=new StringBuilder();
   for(int i=0; i<0x4000; i++) sb.append((char)msx.entrada(0x98));
   return sb.toString();
  }catch(InterruptedException e){ throw new RuntimeException(e); }
  finally{ msx.pausaTotal(false); }
 }

 static boolean pantalla(MSX msx,String texto,long ms) throws InterruptedException {
  long fin=System.currentTimeMillis()+ms;
  do{
   Thread.sleep(500);
   if(vram(msx).contains(texto)) return true;
  }while(System.currentTimeMillis()<fin);
  return false;
 }

 @Test
 void bootsCBiosToItsNoCartridgeMessage() throws Exception {
  MsxEmu emu=arranca(null,null);
  try{ assertTrue(pantalla(emu.msx,"No cartridge found.",30000)); }
  finally{ cierra(emu); }
 }

 //16x16 con nombre 255: los cuartos del patron 252, al final de la VRAM; el de color 0 deja ver el fondo
 @Test
 void sixteenPixelSpritesUseTheirNameDownToAMultipleOfFourAndColourZeroIsClear() throws Exception {
  tms9128 vdp=new tms9128(256,192);
  Frame frame=new Frame();
  frame.add(vdp);
  frame.pack();
  try{
   // Register 5 at 0x36 puts the attribute table at 0x36*0x80 = 0x1B00, and register 3 at 0x80
   // puts the colours at 0x2000, where the writes below go.
   int[] registros={0,0xE2,6,0x80,0,0x36,7,4};            //modo 1, sprites de 16x16 en 0x3800
   for(int r=0; r<8; r++){ vdp.escrevePortaComandos(registros[r]); vdp.escrevePortaComandos(0x80|r); }
   escribe(vdp,0x2000,0x14);                               //fondo azul (4)
   // Pattern 252 starts at 0x3800+252*8 = 0x3FE0; quarters at 0x3FE0 top left, 0x3FE8 bottom left,
   // 0x3FF0 top right, 0x3FF8 bottom right.
   for(int i=0; i<8; i++){ escribe(vdp,0x3FE0+i,0xFF); escribe(vdp,0x3FF8+i,0xFF); }
   int[] atributos={15,16,255,15, 15,64,252,0, 0xD0};
   for(int i=0; i<atributos.length; i++) escribe(vdp,0x1B00+i,atributos[i]);
   vdp.montaUsandoMemoria();
   Field f=tms9128.class.getDeclaredField("imagemTela");
   f.setAccessible(true);
   byte[] imagen=(byte[])f.get(vdp);
   assertEquals(15,imagen[16*256+16]);                     //cuarto de arriba a la izquierda
   assertEquals(4,imagen[24*256+16]);                      //abajo a la izquierda, vacio
   assertEquals(15,imagen[24*256+24]);
   assertEquals(4,imagen[16*256+64]);
  }
  finally{ frame.dispose(); }
 }

 /**
  * dir must stay below 0x4000, or its high byte reaches bit 7 and the second byte becomes a
  * register write.
  */
 static void escribe(tms9128 vdp,int dir,int v){
  vdp.escrevePortaComandos(dir&0xFF);
  vdp.escrevePortaComandos(0x40|dir>>8);
  vdp.escrevePortaDados(v);
 }

}
