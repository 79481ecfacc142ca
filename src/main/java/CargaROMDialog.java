import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog for changing the cartridge: the ROM's name (an URL or a name relative to the
 * document base, as the "rom" parameter) and its megaROM type.
 */
public class CargaROMDialog extends Dialog implements ActionListener {   //Dialogo para cargar el cartucho

 private TextField nombre;                        //nombre de la ROM
 private Choice tipo;                             //tipo de megarom
 private Button aceptar, cancelar;
 /**
  * Starts as true, so a dialog that was never answered reads as cancelled.
  */
 private boolean cancelado=true;

 public CargaROMDialog(){

  // A modal dialog needs an owner frame, and a new, never-shown one serves. Being modal,
  // setVisible(true) blocks the caller until the dialog hides itself.
  super(new Frame(),true);
  setTitle("Change ROM");
  setFont(new Font( "Dialog", Font.PLAIN,10));
  setLayout(new FlowLayout());

  nombre=new TextField(40);
  tipo=new Choice();
  // Entry 0 is the plain-ROM choice. Entries from 1 on are the MSX.TIPOS names in order, which
  // getMegaROMType returns as they stand.
  tipo.add("No megaROM");
  for(int i=0; i<MSX.TIPOS.length; i++) tipo.add(MSX.TIPOS[i]);
  aceptar=new Button("OK");
  cancelar=new Button("Cancel");
  aceptar.addActionListener(this);
  cancelar.addActionListener(this);
  add(new Label("ROM:"));
  add(nombre);
  add(tipo);
  add(aceptar);
  add(cancelar);

  //cerrar la ventana es cancelar
  addWindowListener(new WindowAdapter(){
   public void windowClosing(WindowEvent e){
    cancelado=true;
    setVisible(false);
   }
  });

  //centra el dialogo
  setSize(420,100);
  Dimension dim=Toolkit.getDefaultToolkit().getScreenSize();
  // Centres the 420x100 window: on a 1920x1080 screen it lands at (750,490).
  setLocation((int)((dim.getWidth()-420)/2),(int)((dim.getHeight()-100)/2));
 }

 public void actionPerformed(ActionEvent event){
  // Any source other than OK, which here means Cancel, counts as cancelling.
  cancelado=event.getSource()!=aceptar;
  setVisible(false);
 }

 public boolean getCancelado(){ return cancelado; }

 public String getNombreROM(){ return nombre.getText(); }

 //null si no es una megarom
 public String getMegaROMType(){ return tipo.getSelectedIndex()==0 ? null : tipo.getSelectedItem(); }

}
