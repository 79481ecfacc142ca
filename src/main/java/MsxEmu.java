import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * Applet hosting one MSX machine: the emulation runs on its own thread, keyboard events are
 * rerouted through a pushed system event queue, and a popup menu (opened by double click) controls
 * reset, ROM change, key redefinition, pause, sound and frame skip.
 */
public class MsxEmu extends Applet implements Runnable, ActionListener, ItemListener{

 MSX msx;                                  //instancia de la clase MSX, maquina principal del emulador
 private Thread thread;                    //cada MSX es un thread

 private String rom = null;                //ROM que se esta cargando
 private String tipoRom = null;            //tipo de megarom

 CargaROMDialog cargaROMDialog;            //Menu para cargar el cartucho
 TecladoDialog tecladoDialog;              //Dialogo para redefinir las teclas

 private Menu skipFrames;                  //Menu para ajustar el frameskip
 private MenuItem reset;                   //reset autoexplicativo del menu
 private MenuItem changeROM;               //cambia la rom que hay insertada en el msx
 private PopupMenu pop;                    //menu global
 private MenuItem skip[];                  //distintas opciones para el frameSkip
 private CheckboxMenuItem sound;           //habilitar o inhabilitar el sonido
 private CheckboxMenuItem pause;           //pausar la ejecucion del emulador
 private MenuItem redefineKeys;            //redefinir teclas

 //constructor que simplemente inicializa algunos objetos que mas tarde van a ser necesarios
 //y "cambia" la cola de eventos del sistema para redirigir los eventos de teclado a la maquina de turno
 public MsxEmu(){

  //pone a null la maquina msx y el thread que la maneja
  msx=null;
  thread=null;

  //se instancian los dialogos de carga de rom y redefinicion de teclas
  cargaROMDialog = new CargaROMDialog();
  tecladoDialog = new TecladoDialog();

  //inicializamos el menu popup
  inicializaPop();

  //cambiamos la cola de eventos
  Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue(){
   // Replaces dispatch for the whole application: key events go to the redefinition dialog while
   // it is visible, take the normal path while the load dialog is visible so its fields can be
   // typed into, and otherwise go straight to the machine, never to focused components. Before the
   // machine exists, every event takes the normal path.
   protected void dispatchEvent(AWTEvent event){

    //si es un evento de teclado y hay una maquina...
    if((event instanceof KeyEvent) && (msx!=null)){
     //si el teclado esta redefiniendo teclas se envia el evento a este dialogo
     if(tecladoDialog.isVisible()) tecladoDialog.processEvent(event);
     //si el dialogo de carga esta visible se procesa el evento por defecto
     else if(cargaROMDialog.isVisible()) super.dispatchEvent(event);
     //si no esta redefiniendo teclas y el dialogo de carga no esta visible se manda el evento a la maquina
     else msx.processEvent(event);
    }

    else super.dispatchEvent(event);

   }
  });

 }

 //metodo que se ejecuta cuando se inicia el applet
 public void init(){

  //se carga el parametro "rom" del html (donde se almacena el archivo de la rom)
  try{ rom=getParameter("rom"); }
  catch(Exception E){}

  //se carga el parametro con el tipo de megarom si es necesario
  try{ tipoRom = getParameter("megaromType"); }
  catch(Exception E){}

 }

 //metodo que se ejecuta cuando se inicia o reinicia la ejecucion del thread (se llama sobre el thread)
 public void start(){
  // Guards against starting a second emulation thread when start is called again before stop.
  if (thread == null){
   thread = new Thread( this );
   thread.start();
  }

 }

 //metodo que se ejecuta cuando se para la ejecucion del thread (se llama sobre el thread)
 public void stop(){
  // stop dereferences msx without a check, so it relies on run having already created the machine
  // whenever a thread exists.
  if (thread != null){
   //para la maquina
   msx.end();
   // Clearing the reference lets a later start create a fresh thread; the machine object itself is
   // kept and reused by run.
   thread = null;
  }
  //Espera a que finalice la maquina
  try{ Thread.sleep( 100);}
  catch(InterruptedException e){};
 }

 //*******************************************************************************
 //Este metodo es casi exclusivamente un "split" del evento "processEvent"
 //*******************************************************************************
 public void procesaEvento(AWTEvent event){

  //si la maquina MSX no es null significa que se esta ejecutando
  if(msx!=null){

   //procesamos eventos de raton
   if(event instanceof MouseEvent){
    // A click count above one opens the popup menu and is not forwarded, so the machine only ever
    // sees single clicks.
    MouseEvent p = (MouseEvent) event;
    if(p.getClickCount()>1) ponPopup(p.getX(),p.getY()); //Doble click - Popup Menu
    else msx.processEvent(event);                        //simple click - fwd a console
   }
   else msx.processEvent(event);
  }
  //si no se esta ejecutando se procesa el evento por defecto
  else super.processEvent(event);
 }

//*****************************************************************************************
//  Metodo que se ejecuta en un thread aparte para simular la maquina MSX
//*****************************************************************************************
 public void run(){

  //inicializamos la maquina msx con una instancia de tms9128
  if(msx==null){
   // A failure while building the video chip or machine is printed and ends the thread, with msx
   // still null.
   try{

    //***********************************************************************************************
    //Esto instancia el chip de video que se va a utilizar!!!!!!!!!!!!
    //Para cambiar de VDP simplemente se sustituye la clase por la/s que correspondan
    //***********************************************************************************************
    //Por supuesto, todas las clases de VDP tienen que extender de Canvas y tener en el constructor
    //dos parametros que sean "int ancho" y "int alto"
    //***********************************************************************************************
    tms9128 ltms;
    // The video surface takes the applet's current size, so the applet must already be laid out
    // when run starts.
    ltms = new tms9128(getWidth(),getHeight());
    add(ltms);
    msx=new MSX( ltms);

   }
   catch(Exception e){ e.printStackTrace(); return; }
  }

  // Order matters: reset first, then load BIOS and cartridge, then enter the execute loop, which
  // does not return until the machine ends.
  msx.resetMSX();
  cargaROMs();                       //mete las roms en la ranura adecuada
  msx.execute();                     //ejecuta la maquina.
 }

 //metodo que carga las roms desde memoria
 private void cargaROMs() {

  //carga la bios de msx en la pagina 0
  msx.loadBiosRom();

  //Intenta convertir el valor de String "rom" en una URL con el nombre del archivo
  URL url = null;
  // If rom is not an absolute URL, it is resolved against the page's document base; if both
  // attempts fail, url stays null and loadRom still receives it.
  System.out.println(rom);
  try{ url = new URL(rom);}
  catch(Exception e){
   try{
    System.out.println("MEC");
    url = new URL(getDocumentBase(),rom);}                 //si no se da un URL completo se obtiene el path local
   catch(Exception e2){
   System.out.println("MOC");
   };
   }
  // The cartridge always goes into page 2; tipoRom may be null when no megarom type parameter was
  // given.
  msx.loadRom(url,2,tipoRom);                                         //carga la ROM en la pagina 2

 }

 //metodo que maneja los eventos del menu
 //son cosas como reset, cambiar rom, etc
 public void actionPerformed( ActionEvent evt){

  // Menu items are told apart by reference identity, so every item must be the same instance
  // created in inicializaPop.
  Object object=evt.getSource();

  //si se ha pulsado sobre "reset" se resetea la maquina y se cargan las roms
  if(object==reset){
   // Like Change ROM, the thread is suspended while the ROMs are loaded on the event thread.
   thread.suspend();
   msx.resetMSX();
   cargaROMs();
   thread.resume();
  }

  //si se ha seleccionado "changeROM" se muestra el cuadro de dialogo de carga de ROMs
  else if(object==changeROM){

   //se hace visible el dialogo de cargaROMDialog
   cargaROMDialog.setVisible(true);

   //si se ha pulsado al botón de aceptar (no cancelar)
   if(cargaROMDialog.getCancelado()==false){

    //se obtienen el nombre de la ROM y el tipo de megarom si es necesario
    rom=cargaROMDialog.getNombreROM();
    // setVisible on the modal dialog blocks until it closes, so these getters read the user's
    // final choice.
    tipoRom=cargaROMDialog.getMegaROMType();

    //se detiene el thread mientras se efectua la carga de la ROM
    thread.suspend();
    //reset
    msx.resetMSX();
    //carga la ROM
    cargaROMs();
    //vuelta a empezar
    thread.resume();

   }

  }

  //si se selecciona "redefinir teclado" se muestra el cuadro de dialogo
  else if(object==redefineKeys)tecladoDialog.show(msx.keyboard);

  //si no se ha seleccionado ninguna de las opciones anteriores se ha seleccionado una opcion de frameskip
  //se recorre el array de todos los posibles valores de frame skip y se aplica el elegido
  else{
   // Item i selects a frame skip of i+1, so the ten items give a range of 1 to 10; the bound must
   // match the size of skip.
   for(int i=0; i<10; i++){
    if(object==skip[i]){
     msx.setFrameSkip(i+1);
     break;
    }
   }
  }

 }

 //pequeño metodo que controla el modo de sonido y la pausa
 public void itemStateChanged(ItemEvent event){

  Object object=event.getSource();

  //si hemos seleccionado "sound"
  if(object==sound){
   // While paused, toggling this sets sound directly, so the machine can be unmuted during a
   // pause.
   msx.setSonido(sound.getState());          //enciende o apaga el sonido segun el estado de la opcion
  }

  //si hemos seleccionado "pausa"
  else if(object==pause){

   //si se ha activado la pausa
   if(pause.getState()){
    // Pause mutes only when sound is enabled, and unpause restores it only when sound is enabled,
    // so the Sound checkbox stays the user's setting across a pause.
    if(sound.getState())msx.setSonido(false); //silencia
    msx.pausaTotal(true);                            //pausa
   }

   //si se ha desactivado la pausa
   else{
    if(sound.getState())msx.setSonido(true);  //habilita sonido
    msx.pausaTotal(false);                           //desactiva la pausa
   }
  }
 }

 public void inicializaPop(){

  Font font;
  pop=new PopupMenu();

  changeROM=new MenuItem();
  redefineKeys=new MenuItem();
  pause=new CheckboxMenuItem();
  reset=new MenuItem();
  sound=new CheckboxMenuItem();
  skipFrames=new Menu();
  // Ten frame skip items; the loops here and in actionPerformed both assume this size.
  skip=new MenuItem[10];
  for(int i=0; i<10; i++)skip[i]=new MenuItem();

  font=new Font( "Dialog", Font.PLAIN,10);

  // Change ROM constructor--------------------------------------------------------------
  changeROM.setFont(font);
  changeROM.setLabel("Change ROM...");
  changeROM.addActionListener(this);
  pop.add(changeROM);

  // Redefine keys Constructor-----------------------------------------------------------
  redefineKeys.setFont(font);
  redefineKeys.setLabel("Redefine MSX Keys...");
  redefineKeys.addActionListener(this);
  pop.add(redefineKeys);

  pop.addSeparator();

  // Pause constructor-------------------------------------------------------------------
  pause.setFont(font);
  pause.setLabel("Pause MSX");
  pause.setState(false);
  pause.addItemListener(this);
  pop.add(pause);

  // Reset constructor-------------------------------------------------------------------
  reset.setFont(font);
  reset.setLabel("Reset MSX");
  reset.addActionListener(this);
  pop.add(reset);

  pop.addSeparator();

  // Sound Constructor-------------------------------------------------------------------
  sound.setFont(font);
  sound.setLabel("Sound");
  sound.setState(true);
  sound.addItemListener(this);
  pop.add(sound);

  pop.addSeparator();

  // FrameSkip Constructor---------------------------------------------------------------
  skipFrames.setFont(font);
  skipFrames.setLabel("Skip Frames");
  for(int i=0; i<10; i++){
   skip[i].setFont(font);
   // Labels run 1 to 10, matching the value passed to setFrameSkip.
   String str=""+(i+1);
   if(i==0)str+=" (Smooth ; Slow)";
   if(i==9)str+=" ('Jumpy' ; Fast)";
   skip[i].setLabel(str);
   skip[i].addActionListener(this);
   skipFrames.add(skip[i]);
  }
  pop.add(skipFrames);

  // The popup must be added to the applet before pop.show can position it relative to this
  // component.
  add(pop);
 }

  // the popup menu!
 public void ponPopup( int x,int y ) {
  pop.show( this, x, y );
 }

}
