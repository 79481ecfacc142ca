import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cartridges: the "rom" parameter, the megaROM mappers and Change ROM... */
class CartuchoTest {

 @TempDir
 static File dir;

 //cartucho de 16 KB con cabecera "AB" que escribe el mensaje con CHPUT y luego repite lo que se teclea
 static String cartucho(String nombre,String mensaje) throws Exception {
  byte[] rom=new byte[0x4000];
  // "AB" header, then the start address 0x4010 low byte first. The message sits at 0x4030, which
  // is rom[0x30].
  int[] codigo={'A','B',0x10,0x40, 0,0,0,0,0,0,0,0,0,0,0,0,
   0x21,0x30,0x40, 0x7E, 0xB7, 0x28,0x06, 0xCD,0xA2,0x00, 0x23, 0x18,0xF6,   //LD HL,mensaje; CHPUT hasta el 0
   0xCD,0x9F,0x00, 0xCD,0xA2,0x00, 0x18,0xF8};                               //CHGET; CHPUT
  for(int i=0; i<codigo.length; i++) rom[i]=(byte)codigo[i];
  for(int i=0; i<mensaje.length(); i++) rom[0x30+i]=(byte)mensaje.charAt(i);
  File f=new File(dir,nombre);
  Files.write(f.toPath(),rom);
  return f.getPath();
 }

 //ROM cuyos bancos de 8 KB tienen su numero en cada byte
 static URL bancos(int n) throws Exception {
  byte[] rom=new byte[n*0x2000];
  // Every byte holds its bank number, i>>13.
  for(int i=0; i<rom.length; i++) rom[i]=(byte)(i>>13);
  File f=new File(dir,"bancos"+n+".rom");
  Files.write(f.toPath(),rom);
  return f.toURI().toURL();
 }

 static String paginas(MSX msx){
  String s="";
  // One character per 8 KB block, with "-" for 0xFF. This only reads right with bank numbers below
  // 10.
  for(int dir=0x0000; dir<0x10000; dir+=0x2000) s+=msx.lee(dir)==0xFF ? "-" : ""+msx.lee(dir);
  return s;
 }

 @Test
 void cartridgeFromTheRomParameterRuns() throws Exception {
  MsxEmu emu=MsxEmuTest.arranca(cartucho("hola.rom","HELLO CART"),null);
  try{ assertTrue(MsxEmuTest.pantalla(emu.msx,"HELLO CART",30000)); }
  finally{ MsxEmuTest.cierra(emu); }
 }

 @Test
 void plainRomsAndMegaromMappersPlaceTheirBanks() throws Exception {
  // Only memory is touched here, so no VDP is given.
  MSX msx=new MSX(null);
  // 0xAA maps slot 2 into all four pages.
  msx.salida(0xA8,0xAA);                                   //slot 2 en las cuatro paginas
  msx.loadRom(bancos(2),2,null);
  assertEquals("--01----",paginas(msx));                   //16 KB en 0x4000
  msx.loadRom(bancos(4),2,"UNKNOWN");
  assertEquals("--0123--",paginas(msx));                   //32 KB en 0x4000-0xBFFF
  msx.loadRom(bancos(6),2,null);
  assertEquals("012345--",paginas(msx));                   //mas de 32 KB desde 0x0000
  msx.loadRom(new File(dir,"no.rom").toURI().toURL(),2,null);
  assertEquals("--------",paginas(msx));
  msx.loadRom(null,2,null);
  assertEquals("--------",paginas(msx));

  msx.loadRom(bancos(8),2,"KONAMI");
  assertEquals("--0123--",paginas(msx));
  msx.escribe(0x4000,5); msx.escribe(0x6000,5); msx.escribe(0x9FFF,6); msx.escribe(0xA000,9);
  assertEquals("--0561--",paginas(msx));                   //0x4000 siempre el banco 0; 9 da la vuelta
  msx.loadRom(bancos(8),2,"KONAMI_SCC");
  msx.escribe(0x5000,4); msx.escribe(0x6000,4); msx.escribe(0x77FF,5); msx.escribe(0x9000,6); msx.escribe(0xB000,7);
  // The 0x6000 write is outside the SCC ranges and is ignored. 0x77FF falls in 0x7000-0x77FF and
  // selects block 3.
  assertEquals("--4567--",paginas(msx));
  msx.loadRom(bancos(8),2,"ASCII8");
  msx.escribe(0x6000,7); msx.escribe(0x6800,6); msx.escribe(0x7000,5); msx.escribe(0x7FFF,4); msx.escribe(0x5000,1);
  // 0x5000 is outside the ASCII8 registers and changes nothing.
  assertEquals("--7654--",paginas(msx));
  msx.loadRom(bancos(8),2,"ASCII16");
  assertEquals("--0101--",paginas(msx));
  msx.escribe(0x6000,3); msx.escribe(0x77FF,2); msx.escribe(0x6800,1);
  // 3 gives banks 6,7 at 0x4000 and 2 gives banks 4,5 at 0x8000. 0x6800 has bit 0x800 set and is
  // ignored.
  assertEquals("--6745--",paginas(msx));
 }

 @Test
 void changeRomDialogLoadsOnOkAndKeepsTheCartridgeOnCancel() throws Exception {
  MsxEmu emu=MsxEmuTest.arranca(cartucho("uno.rom","FIRST CART"),null);
  try{
   assertTrue(MsxEmuTest.pantalla(emu.msx,"FIRST CART",30000));
   cambia(emu,cartucho("dos.rom","SECOND CART"),false);
   assertTrue(MsxEmuTest.pantalla(emu.msx,"SECOND CART",30000));
   assertFalse(MsxEmuTest.vram(emu.msx).contains("FIRST CART"));
   cambia(emu,cartucho("tres.rom","THIRD CART"),true);
   // Gives a wrongly loaded cartridge time to reach the screen.
   Thread.sleep(5000);
   String vram=MsxEmuTest.vram(emu.msx);
   assertTrue(vram.contains("SECOND CART"));
   assertFalse(vram.contains("THIRD CART"));
  }
  finally{ MsxEmuTest.cierra(emu); }
 }

 //elige "Change ROM...", escribe el nombre y pulsa OK o Cancel
 static void cambia(MsxEmu emu,String rom,boolean cancela) throws Exception {
  Object item=MsxEmuTest.campo(emu,"changeROM");
  // The dialog is modal, so the menu action runs on its own thread while this one answers it.
  Thread t=new Thread(()->emu.actionPerformed(new ActionEvent(item,ActionEvent.ACTION_PERFORMED,"")));
  t.start();
  CargaROMDialog dialogo=emu.cargaROMDialog;
  assertTrue(MsxEmuTest.espera(dialogo::isShowing,5000));
  ((TextField)dialogo.getComponent(1)).setText(rom);
  ((Choice)dialogo.getComponent(2)).select(0);
  // Components are in add order: label, text field, choice, OK (3), Cancel (4).
  Button boton=(Button)dialogo.getComponent(cancela ? 4 : 3);
  boton.dispatchEvent(new ActionEvent(boton,ActionEvent.ACTION_PERFORMED,boton.getLabel()));
  t.join(5000);
  assertEquals(cancela,dialogo.getCancelado());
 }

 //Reset lee otra vez la ROM, que aqui llega tarde, como desde un servidor lento
 @Test
 void resetRunsTheCartridgeReadAgainEvenWhenItArrivesLate() throws Exception {
  File lenta=new File(dir,"lenta.rom");
  // Reading a named pipe blocks until a writer sends data; this needs the mkfifo tool.
  new ProcessBuilder("mkfifo",lenta.getPath()).start().waitFor();
  envia(lenta,cartucho("antes.rom","BEFORE RESET"),0);
  MsxEmu emu=MsxEmuTest.arranca(lenta.getPath(),null);
  try{
   assertTrue(MsxEmuTest.pantalla(emu.msx,"BEFORE RESET",30000));
   // Sent 5 s after Reset opens the pipe again.
   envia(lenta,cartucho("despues.rom","AFTER RESET"),5000);
   emu.actionPerformed(new ActionEvent(MsxEmuTest.campo(emu,"reset"),ActionEvent.ACTION_PERFORMED,""));
   assertTrue(MsxEmuTest.pantalla(emu.msx,"AFTER RESET",30000));
  }
  finally{ MsxEmuTest.cierra(emu); }
 }

 //escribe la ROM en la fifo ms milisegundos despues de que se abra para leerla
 static void envia(File fifo,String rom,long ms){
  Thread t=new Thread(()->{
   // Opening the pipe for writing blocks until a reader opens it, so the delay counts from that
   // point.
   try(OutputStream out=new FileOutputStream(fifo)){
    Thread.sleep(ms);
    out.write(Files.readAllBytes(new File(rom).toPath()));
   }catch(Exception e){ throw new RuntimeException(e); }
  });
  // A writer still waiting on a pipe nobody opens does not keep the JVM alive.
  t.setDaemon(true);
  t.start();
 }

}
