import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

/**
 * Modal dialog for remapping MSX keys to host key codes by clicking on a keyboard image. Edits go
 * to a working copy and are copied to the caller's array only on OK.
 */
public class TecladoDialog extends Dialog {       //Dialogo para redefinir las teclas

 private int ancho=379,alto=200;                  //alto y ancho del dialogo para poder pintar el msx keyboard
 private boolean activo=false;                    //no se ha utilizado
 private Image keybrd;                            //imagen con el teclado del MSX
 private Label l;                                 //etiquetas para la explicacion de la interfaz grafica
 private int keyboard[];                          //clave del teclado en virtual
 private int [] realKeyboard;                     //clave del teclado en real
 private boolean redefining;
 private boolean test;

 //cada fila: x, y, ancho, alto, posicion de la tecla en la matriz del teclado MSX
 private static int [][] keysMap={
  {13,      74,   15,   15,   58},     //ESC
  {31,      74,   15,   15,   1},      //1
  {49,      74,   15,   15,   2},      //2
  {67,      74,   15,   15,   3},      //3
  {85,      74,   15,   15,   4},      //4
  {103,     74,   15,   15,   5},      //5
  {121,     74,   15,   15,   6},      //6
  {139,     74,   15,   15,   7},      //7
  {157,     74,   15,   15,   8},      //8
  {175,     74,   15,   15,   9},      //9
  {193,     74,   15,   15,   0},      //0
  {211,     74,   15,   15,   10},     //MINUS
  {229,     74,   15,   15,   11},     //CIRCUMFLEX
  {247,     74,   15,   15,   12},     //BACKSLASH
  {265,     74,   18,   15,   61},     //BACKSPACE
  {13,      92,   24,   15,   59},     //TAB
  {40,      92,   15,   15,   38},     //Q
  {58,      92,   15,   15,   44},     //W
  {76,      92,   15,   15,   26},     //E
  {94,      92,   15,   15,   39},     //R
  {112,     92,   15,   15,   41},     //T
  {130,     92,   15,   15,   46},     //Y
  {148,     92,   15,   15,   42},     //U
  {166,     92,   15,   15,   30},     //I
  {184,     92,   15,   15,   36},     //O
  {202,     92,   15,   15,   37},     //P
  {220,     92,   15,   15,   13},     //AT
  {238,     92,   15,   15,   14},     //OPEN_BRACKET
  {261,     92,   22,   33,   63},     //RETURN
  {13,      128,  38,   15,   48},     //SHIFT
  {54,      128,  15,   15,   47},     //Z
  {72,      128,  15,   15,   45},     //X
  {90,      128,  15,   15,   24},     //C
  {108,     128,  15,   15,   43},     //V
  {126,     128,  15,   15,   23},     //B
  {144,     128,  15,   15,   35},     //N
  {162,     128,  15,   15,   34},     //M
  {180,     128,  15,   15,   18},     //COMMA
  {198,     128,  15,   15,   19},     //PERIOD
  {216,     128,  15,   15,   20},     //SLASH
  {234,     128,  15,   15,   17},     //CLOSE_BRACKET
  {252,     128,  31,   15,   48},     //SHIFT
  {13,      110,  29,   15,   49},     //CONTROL
  {45,      110,  15,   15,   22},     //A
  {63,      110,  15,   15,   40},     //S
  {81,      110,  15,   15,   25},     //D
  {99,      110,  15,   15,   27},     //F
  {117,     110,  15,   15,   28},     //G
  {135,     110,  15,   15,   29},     //H
  {153,     110,  15,   15,   31},     //J
  {171,     110,  15,   15,   32},     //K
  {189,     110,  15,   15,   33},     //L
  {207,     110,  15,   15,   15},     //SEMICOLON
  {225,     110,  15,   15,   16},     //COLON
  {34,      146,  25,   15,   51},     //CAPS
  {62,      146,  25,   15,   50},     //GRAPH
  {90,      146,  141,  15,   64},     //SPACE
  {234,     146,  25,   15,   52},     //CODE
  {297,     101,  15,   15,   75},     //KP_0
  {315,     101,  15,   15,   87},     //KP_PERIOD
  {333,     101,  15,   15,   86},     //KP_COMMA
  {351,     101,  15,   15,   72},     //KP_MPLT
  {297,     83,   15,   15,   76},     //KP_1
  {315,     83,   15,   15,   77},     //KP_2
  {333,     83,   15,   15,   78},     //KP_3
  {351,     83,   15,   15,   73},     //KP_ADD
  {297,     65,   15,   15,   79},     //KP_4
  {315,     65,   15,   15,   80},     //KP_5
  {333,     65,   15,   15,   81},     //KP_6
  {351,     65,   15,   15,   85},     //KP_SUB
  {297,     47,   15,   15,   82},     //KP_7
  {315,     47,   15,   15,   83},     //KP_8
  {333,     47,   15,   15,   84},     //KP_9
  {351,     47,   15,   15,   74},     //KP_DIV
  {13,      47,   20,   15,   60},     //STOP
  {46,      47,   24,   15,   53},     //F1
  {73,      47,   24,   15,   54},     //F2
  {100,     47,   24,   15,   55},     //F3
  {127,     47,   24,   15,   56},     //F4
  {154,     47,   24,   15,   57},     //F5
  {194,     47,   20,   15,   65},     //HOME
  {217,     47,   20,   15,   66},     //INS
  {240,     47,   20,   15,   67},     //DEL
  {263,     47,   20,   15,   62},     //SEL
  {297,     128,  15,   33,   68},     //LEFT
  {315,     128,  33,   15,   69},     //UP
  {315,     146,  33,   15,   70},     //DOWN
  {351,     128,  15,   33,   71}      //RIGHT
  };

 boolean keysEnabled[];                           //si una tecla ha de ser tocada o no

 public TecladoDialog(){

  // Modal with a hidden owner frame, so show blocks the caller until the dialog is hidden.
  super(new Frame(),true);
  // pack creates the native peer, so getInsets returns real border sizes for the size and position
  // calculations that follow.
  pack();
  // Enabling these masks routes mouse and key events through processEvent without registered
  // listeners.
  enableEvents(AWTEvent.KEY_EVENT_MASK|AWTEvent.MOUSE_EVENT_MASK);

  setTitle("Redefine Keys");
  //carga la imagen con el teclado del MSX desde el directorio
  keybrd=new ImageIcon(getClass().getResource("/keyboard.png")).getImage();
  // Enlarges the fixed 379x200 client area by the border so the whole keyboard image fits.
  ancho+=getInsets().right+getInsets().left;      //si se varia alto y ancho para incluir los bordes de la ventana
  alto+=getInsets().bottom+getInsets().top;
  Dimension dim=Toolkit.getDefaultToolkit().getScreenSize();

  //situa el dialogo y asigna dimensiones sin permitir que se pueda modificar
  setBounds((int)((dim.getWidth()-ancho)/2),(int)((dim.getHeight()-alto)/2),ancho,alto);
  setResizable(false);

  activo=true;

  setLayout(null);

  //Label que indica las acciones disponibles
  l=new Label("");                                   //intrucciones -etiqueta
  l.setForeground(new Color(0,102,204));
  l.setFont(new Font( "Dialog", Font.PLAIN,10));
  l.setBounds(getInsets().left+4,getInsets().top+177,200,20);
  add(l);

  // 88 slots indexed by MSX matrix position; show copies realKeyboard into this array, so
  // realKeyboard must not be longer than 88.
  keyboard=new int[88];                             //array con el equivalente al teclado del msx real
  keysEnabled=new boolean[88];                      //array indicador de las teclas disponibles para ser mapeadas

  test=false;                                       //test esta desactivado por defecto
  redefining=false;                                 //no se esta redefiniendo ninguna tecla
  ponMensajeTest();                                 //esto configura el texto de las instrucciones

 }

//************************************************************************************************
//Metodo que procesa los eventos que afectan al emulador de teclas
//************************************************************************************************
 public void processEvent(AWTEvent event) {

  //procesa eventos de raton
  if( event instanceof MouseEvent) {
   MouseEvent me = (MouseEvent) event;
   int tx = me.getX();
   int ty = me.getY();
   // Converts to the same inner coordinates used by keysMap and the button areas.
   tx-=getInsets().left;                         //indicaciones adicionales por el hecho de tener bordes.
   ty-=getInsets().top;
   if(me.getClickCount()>0){                     //click

    // Fixed pixel areas for the buttons drawn in the keyboard image, along its bottom strip.
    if((ty>174)&&(ty<199)){                   //BOTONES DE TEST - OK - CANCEL
     if((tx>253)&&(tx<314)){                //BOTÓN ACEPTAR
      // Copies the whole working array back over the caller's array, so keys that were not changed
      // are written back with the values loaded in show.
      for(int i=0; i<keyboard.length; i++)   //cambia keyboard y realKeyboard
       realKeyboard[i]=keyboard[i];       //** REALKEYBOARD ES EL TECLADO AL QUE SE AFECTA!! **
      setVisible(false);                     //ahora la rutina de teclado a afectado a la tecla mapeada realmente
     }else if((tx>316)&&(tx<377)){          //BOTÓN CANCELAR
      setVisible(false);                     //no se afecta a realKeyboard
     }else if((tx>206)&&(tx<251)){          //BOTÓN TEST
      quitaTeclasSeñaladas();
      test=!test;                            //si estaba en test ya no y viceversa
      // Leaving test mode cancels any pending selection; its highlight was already cleared above.
      if(!test)  redefining=false;
      ponMensajeTest();
     }
    }

    // Runs even after a button click; clicks in the button strip match no key rectangle, so
    // nothing further happens.
    if(!test){                                //si no estoy en test -> estoy redefiniendo una tecla
     for(int i=0; i<keysMap.length; i++){
      if((tx>=keysMap[i][0])&&(ty>=keysMap[i][1])                 //si el puntero esta dentro de algún
	 &&(tx<=keysMap[i][0]+keysMap[i][2])                      //rectángulo de la imagen del teclado
	 &&(ty<=keysMap[i][1]+keysMap[i][3])){                    //eso significa que hay una tecla para asignar
       quitaTeclasSeñaladas();
       // Highlights only the latest clicked key, because all others are cleared first; this flag
       // also marks the key that the next key press assigns.
       keysEnabled[keysMap[i][4]]=true;
       paint(getGraphics());
       redefining=true;
       ponMensajeTest();
      }
     }
    }
   }

  }else if(event instanceof KeyEvent){          //procesa eventos de teclado

   KeyEvent ke=(KeyEvent)event;
   int id=ke.getID();

   if(test){
    for(int i=0; i<keyboard.length; i++){
     // In test mode, every slot mapped to the pressed host code lights up while it is held, so
     // duplicate assignments are shown together.
     if(ke.getKeyCode()==keyboard[i]){
      if(id==KeyEvent.KEY_PRESSED) {keysEnabled[i]=true;this.paint(getGraphics());}
      else if(id==KeyEvent.KEY_RELEASED) {keysEnabled[i]=false;this.paint(getGraphics());}
     }
    }
   }else{
    // Any key press assigns its code to every slot that is marked, then ends the redefinition,
    // even if no slot was marked.
    if(id==KeyEvent.KEY_PRESSED){                    //si se pulsa una tecla
     for(int i=0; i<keysEnabled.length; i++){       //busca si hay alguna que se este redefiniendo
      if(keysEnabled[i]){                           //si realmente hay alguna se modifica el valor
       keyboard[i]=ke.getKeyCode();                 //de su virtual.
       keysEnabled[i]=false;
      }
      redefining=false;
      ponMensajeTest();
      paint(getGraphics());
     }
    }
   }
  }

 }

 public void paint(Graphics g){

  g.drawImage(keybrd,getInsets().left,getInsets().top,null);    //dibuja la imagen del teclado del msx
  g.setColor(Color.red);                                        //en rojo

  for(int i=0; i<keysMap.length; i++)                           //alrededor de las teclas mapeadas pinto
   if(keysEnabled[keysMap[i][4]])                               //un cuadrado-rojo para que quede bonito
    g.drawRoundRect(getInsets().left+keysMap[i][0],
		    getInsets().top+keysMap[i][1],
		    keysMap[i][2],
		    keysMap[i][3],2,2);
 }

 //*************************************************************************************************
 // metodo que muestra el Teclado dialog
 //*************************************************************************************************
 //** parámetro realKeyboard **
 // teclado al que se le quiere asignar las teclas
 //
  public void show(int [] realKeyboard){

  this.realKeyboard=realKeyboard;

  // The working copy is refreshed on every show, so edits canceled earlier never carry over.
  for(int i=0; i<realKeyboard.length; i++){
   keyboard[i]=realKeyboard[i];
  }
  // super.show blocks for the modal dialog, so the resets below run after it closes, which leaves
  // state clean for the next opening.
  super.show();
  test=false;
  redefining=false;
  quitaTeclasSeñaladas();
  ponMensajeTest();
 }

 //************************************************************************************************
 // pone en la etiqueta el mensaje correspondiente al modo actual
 //************************************************************************************************
 private void ponMensajeTest(){
  if(test) l.setText("Write to see how the keys are defined...");
  else if(redefining) l.setText("Now click the key you want to asign...");
  else l.setText("Click in the key you want to redefine...");
 }

 private void quitaTeclasSeñaladas(){

  for(int i=0; i<keysEnabled.length; i++)
   keysEnabled[i]=false;
  // getGraphics may be null before the dialog is displayable, which can happen when this is called
  // from the constructor.
  paint(getGraphics());
 }

}
