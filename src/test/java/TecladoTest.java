/*
 * Checks that key events posted to the AWT queue of the running applet change the MSX keyboard
 * matrix as read through the PPI ports, and that a key chosen in the redefinition dialog is stored
 * only when the dialog is closed with OK. Events are sent to the shared system queue and each
 * check waits for that queue to be drained before it reads.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/** Host keys reach the MSX through MsxEmu's event routing, and Redefine MSX Keys... */
class TecladoTest {

 static void envia(AWTEvent event) throws Exception {
  Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
  // The empty task runs only after the events queued before it, so on return the posted event has
  // already been dispatched and the check that follows sees its effect.
  EventQueue.invokeAndWait(()->{});
 }

 static KeyEvent tecla(java.awt.Component c,int id,int codigo){
  return new KeyEvent(c,id,System.currentTimeMillis(),0,codigo,KeyEvent.CHAR_UNDEFINED);
 }

 //fila del teclado leida por el PPI
 static int fila(MSX msx,int fila){
  // Port AA selects the matrix row and port A9 returns its eight keys, with a cleared bit for a
  // key held down: A, the bit 6 of row 2, gives 0xFF with bit 6 cleared, which is 0xBF.
  msx.salida(0xAA,fila);
  return msx.entrada(0xA9);
 }

 @Test
 void keyPressIsReadInItsRowUntilReleased() throws Exception {
  MsxEmu emu=MsxEmuTest.arranca(null,null);
  try{
   // With the CPU held, the running program cannot select a different row between the test's port
   // write and its read.
   emu.msx.pausaTotal(true);
   Thread.sleep(100);
   envia(tecla(emu,KeyEvent.KEY_PRESSED,KeyEvent.VK_A));
   assertEquals(0xBF,fila(emu.msx,2));                     //A: fila 2, bit 6
   envia(tecla(emu,KeyEvent.KEY_PRESSED,KeyEvent.VK_ENTER));
   assertEquals(0x7F,fila(emu.msx,7));
   envia(tecla(emu,KeyEvent.KEY_RELEASED,KeyEvent.VK_A));
   assertEquals(0xFF,fila(emu.msx,2));
   // Releasing A leaves Enter held, so each key is tracked on its own.
   assertEquals(0x7F,fila(emu.msx,7));
  }
  finally{ MsxEmuTest.cierra(emu); }
 }

 @Test
 void redefinitionChangesTheKeyboardOnOkOnly() throws Exception {
  MsxEmu emu=MsxEmuTest.arranca(null,null);
  try{
   redefine(emu,KeyEvent.VK_F8,284);                       //A en F8 y OK
   assertEquals(KeyEvent.VK_F8,emu.msx.keyboard[22]);
   redefine(emu,KeyEvent.VK_F9,346);                       //A en F9 y Cancel
   assertEquals(KeyEvent.VK_F8,emu.msx.keyboard[22]);
  }
  finally{ MsxEmuTest.cierra(emu); }
 }

 //"Redefine MSX Keys...": pulsa la A del dibujo, luego la tecla del PC, luego el boton en x
 static void redefine(MsxEmu emu,int codigo,int x) throws Exception {
  Object item=MsxEmuTest.campo(emu,"redefineKeys");
  // The action runs later on the event thread, so this thread goes on at once and polls until the
  // dialog is showing.
  EventQueue.invokeLater(()->emu.actionPerformed(new ActionEvent(item,ActionEvent.ACTION_PERFORMED,"")));
  TecladoDialog dialogo=emu.tecladoDialog;
  assertTrue(MsxEmuTest.espera(dialogo::isShowing,5000));
  dialogo.dispatchEvent(new ComponentEvent(dialogo,ComponentEvent.COMPONENT_MOVED));
  click(dialogo,52,117);
  envia(tecla(dialogo,KeyEvent.KEY_PRESSED,codigo));
  click(dialogo,x,186);
  assertTrue(MsxEmuTest.espera(()->!dialogo.isShowing(),5000));
 }

 static void click(TecladoDialog dialogo,int x,int y) throws Exception {
  // The coordinates given are inside the dialog's border, so the insets of the title bar and frame
  // are added.
  x+=dialogo.getInsets().left;
  y+=dialogo.getInsets().top;
  envia(new MouseEvent(dialogo,MouseEvent.MOUSE_PRESSED,System.currentTimeMillis(),0,x,y,1,false,MouseEvent.BUTTON1));
  envia(new MouseEvent(dialogo,MouseEvent.MOUSE_RELEASED,System.currentTimeMillis(),0,x,y,1,false,MouseEvent.BUTTON1));
 }

}
