import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PSG through the stand-in audio line of stubs/, Sound, Pause MSX and Skip Frames. */
class SonidoTest {

 @TempDir
 static File dir;

 /**
  * 108000/254 is about 425.2 Hz for the period 254 that tono writes; the asserts allow 5%, about
  * 21 Hz.
  */
 static final double TONO=108000/254.0;

 //flancos de subida por segundo en lo que recibe la linea durante un segundo
 static double frecuencia(File audio) throws Exception {
  long desde=audio.length();
  Thread.sleep(1000);
  byte[] b=Files.readAllBytes(audio.toPath());
  int flancos=0;
  // Starting one past the old end keeps b[i-1] among the new bytes; a rising edge is a signed
  // sample going from 0 or below to above 0.
  for(int i=(int)desde+1; i<b.length; i++) if(b[i]>0&&b[i-1]<=0) flancos++;
  // Each byte is one sample at 8000 per second, the stub's default 8-bit mono format, so 425 edges
  // in 8000 bytes give 425 Hz. If no bytes arrive this is 0/0, NaN.
  return flancos*8000.0/(b.length-desde);
 }

 static int jiffy(MSX msx){ return msx.lee(0xFC9E)|msx.lee(0xFC9F)<<8; }

 //canal A, periodo 254, volumen 15, escrito por los puertos con la CPU en pausa
 static void tono(MSX msx) throws Exception {
  // Register and value pairs; 7 at 0xBE leaves only bit 0 of bits 0-5 clear, so only channel A's
  // tone is mixed.
  int[] tono={0,254, 1,0, 7,0xBE, 8,15};
  msx.pausaTotal(true);
  Thread.sleep(100);
  for(int i=0; i<tono.length; i+=2){ msx.salida(0xA0,tono[i]); msx.salida(0xA1,tono[i+1]); }
  msx.pausaTotal(false);
 }

 static void marca(MsxEmu emu,String nombre,boolean estado) throws Exception {
  CheckboxMenuItem item=(CheckboxMenuItem)MsxEmuTest.campo(emu,nombre);
  // In AWT, setState fires no ItemEvent, so the handler is called directly.
  item.setState(estado);
  emu.itemStateChanged(new ItemEvent(item,ItemEvent.ITEM_STATE_CHANGED,item,estado ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
 }

 @Test
 void toneSetThroughThePortsComesOutOfTheLineUnlessSoundIsOff() throws Exception {
  File audio=new File(dir,"audio.raw");
  System.setProperty("msxemu.audio",audio.getPath());
  MsxEmu emu=MsxEmuTest.arranca(null,null);
  try{
   assertTrue(MsxEmuTest.pantalla(emu.msx,"No cartridge found.",30000));
   tono(emu.msx);
   assertEquals(TONO,frecuencia(audio),TONO*0.05);
   marca(emu,"sound",false);
   Thread.sleep(100);
   assertEquals(0,frecuencia(audio));
   marca(emu,"sound",true);
   Thread.sleep(100);
   assertEquals(TONO,frecuencia(audio),TONO*0.05);
   emu.msx.pausaTotal(true);                               //borra la VRAM: el mensaje vuelve si la maquina arranca otra vez
   Thread.sleep(100);
   emu.msx.salida(0x99,0);
   emu.msx.salida(0x99,0x40);
   for(int i=0; i<0x4000; i++) emu.msx.salida(0x98,0);
   emu.msx.pausaTotal(false);
   emu.stop();                                             //stop y start: la maquina y su sonido otra vez
   emu.start();
   assertTrue(MsxEmuTest.pantalla(emu.msx,"No cartridge found.",30000));
   tono(emu.msx);
   assertEquals(TONO,frecuencia(audio),TONO*0.05);
  }
  finally{ MsxEmuTest.cierra(emu); }
 }

 @Test
 void pauseHoldsTheCpuAndFrameSkipKeepsTheInterruptRate() throws Exception {
  MsxEmu emu=MsxEmuTest.arranca(null,null);
  try{
   assertTrue(MsxEmuTest.pantalla(emu.msx,"No cartridge found.",30000));
   MenuItem diez=((MenuItem[])MsxEmuTest.campo(emu,"skip"))[9];
   emu.actionPerformed(new ActionEvent(diez,ActionEvent.ACTION_PERFORMED,""));
   int antes=jiffy(emu.msx);
   Thread.sleep(2000);
   int despues=jiffy(emu.msx);
   assertEquals(120,despues-antes,15);                     //60 interrupciones por segundo
   marca(emu,"pause",true);
   Thread.sleep(100);
   antes=jiffy(emu.msx);
   Thread.sleep(500);
   assertEquals(antes,jiffy(emu.msx));
   marca(emu,"pause",false);
   Thread.sleep(500);
   assertTrue(jiffy(emu.msx)>antes+20);
  }
  finally{ MsxEmuTest.cierra(emu); }
 }

}
