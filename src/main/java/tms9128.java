/*
 * Emulates a video display processor on an AWT canvas: a 16 KB video memory and eight registers
 * are driven through a two-byte command port and an auto-incrementing data port. The 256×192
 * picture is kept as palette indices in a byte buffer and shown through an animated
 * MemoryImageSource. Data writes that change memory queue the affected 8-pixel-tall screen cells
 * in a linked dirty chain. Register writes that move a table, change the mode or change the
 * backdrop set a whole-screen flag instead. montaUsandoMemoria drives a refresh: it redraws the
 * queued cells or the whole screen, overlays sprites, raises the status flag and copies the image
 * to the canvas.
 */
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Extends Canvas so it can receive focus, key and mouse events and draw itself; the table base
 * addresses below are derived from registros whenever a register is written.
 */
public class tms9128 extends Canvas {

    //Medidas e Paleta
    private int                ancho, alto;
    /**
     * Red, green and blue parts of the 16 palette entries, indexed by the colour numbers stored in
     * imagemTela; the byte casts are needed because values above 127 do not fit a signed byte
     * literal.
     */
    static byte[] m_rgbRedPalette = { 0, 00, 32, 96, 32, 64,(byte)160,
            64,(byte)224,(byte)224,(byte)192,(byte)192,  32,(byte)192,
            (byte)160,(byte)224};
    static byte[] m_rgbGreenPalette = { 0,  00,(byte)192,(byte)224,  32,  96, 32,
            (byte)192,  32,  96,(byte)192,(byte)192,(byte)128, 64,
            (byte)160,(byte)224};
    static byte[] m_rgbBluePalette  = { 0,  00, 32, 96, (byte)224,(byte)224, 32,
            (byte)224, 32,  96,   32,(byte)128, 32, (byte)160,
            (byte)160,(byte)224};

    /**
     * Built in the constructor from the three arrays as an 8-bit, 16-entry indexed model, so each
     * pixel byte 0–15 picks a palette colour.
     */
    private IndexColorModel    modeloCores;

    //Controle da Memoria de Vídeo
    private boolean            atualizaTodaTela;
    /**
     * Dirty chain over up to 960 screen cells (40×24 in screen 0, 32×24 otherwise): each entry
     * holds the index of the next queued cell, and desenhaOtimizado resets an entry to -1 once it
     * has visited it.
     */
    private int                dirtyVidMem[];
    /**
     * 16 KB video memory (0x4000 entries); every address step through the ports wraps with %
     * 0x4000.
     */
    private int                vidMem[];
    /**
     * Head and tail of the dirty chain, both -1 when nothing is queued; new cells are appended by
     * writing their index into dirtyVidMem[ultimo].
     */
    private int                primeiro, ultimo;

    //Controle de Registros
    private int                registros[];
    /**
     * Mode number 0–3 decoded from the mode bits of registers 0 and 1; it decides cell width,
     * name-table size and how colours are looked up.
     */
    private int                screenAtual;
    /**
     * Base addresses of the colour, name, pattern, sprite-attribute and sprite-pattern tables,
     * recomputed from registers 2–6 when those registers or the mode change.
     */
    private int                tabCor;
    private int                tabNome;
    private int                tabCar;
    private int                tabAtrSpt;
    private int                tabImgSpt;
    /**
     * Current video-memory address for the data port, already advanced past the last byte
     * accessed.
     */
    private int                regEnd;
    /**
     * First byte of a command-port pair, held until the second byte arrives; lidoByte tells
     * whether such a byte is pending.
     */
    private int                byteLido;
    private boolean            lidoByte;
    /**
     * Read-ahead byte: a read returns this and then fetches the next address, so the first read
     * after setting a read address yields the byte at that address.
     */
    private int                ByteReadBuff;
    /**
     * Status value; montaUsandoMemoria ORs in 0x80 and lePortaComandos returns it and resets it to
     * 0.
     */
    private int                regStatus;

    //Variaveis para abrigar memórias das bibliotecas graficas
    private byte               imagemTela[] = new byte[256 * 192];
    /**
     * Created once, lazily, from memoriaTela on the first atualizaTela.
     */
    private Image              tela;
    /**
     * Animated source over imagemTela with a 256-byte row stride; newPixels calls on a rectangle
     * push changed pixels to tela.
     */
    private MemoryImageSource  memoriaTela;

    /**
     * The same 16 colours as the palette arrays packed as 0xRRGGBB, e.g. entry 2 is red 32, green
     * 192, blue 32.
     */
    public static final Color[] cor = {
        new Color(0x000000),
        new Color(0x000000),
        new Color(0x20C020),
        new Color(0x60E060),
        new Color(0x2020E0),
        new Color(0x4060E0),
        new Color(0xA02020),
        new Color(0x40C0E0),
        new Color(0xE02020),
        new Color(0xE06060),
        new Color(0xC0C020),
        new Color(0xC0C080),
        new Color(0x208020),
        new Color(0xC040A0),
        new Color(0xA0A0A0),
        new Color(0xE0E0E0)
    };

// -----------------------------------------------------------
// tms9128::escrevePortaComandos
// -----------------------------------------------------------
    public void escrevePortaComandos(int byteLido) {

        //var para arazenar cfg do video anterior e compara com a nova
        int tmpTabCor   = tabCor;
        int tmpTabNome  = tabNome;
        int tmpTabCar   = tabCar;
        int tmpScreen   = screenAtual;
        int tmpBackDrop = registros[7];

        // Bytes arrive in pairs: the first is only latched, and the top two bits of the second
        // choose what to do with both. Example: 0x34 then 0x47 gives 0x47 >> 6 = 1 (write address)
        // and regEnd = 0x07 × 256 + 0x34 = 0x0734; a second byte with top bits 11 does nothing but
        // still completes the pair.
        if (!lidoByte) {
            this.byteLido = byteLido;
            lidoByte=!lidoByte;
        } else {

            switch ((byteLido & 0xC0) >> 6) {

            case 0: // Reg. de Endereço para leitura
                    regEnd = (byteLido & 0x3F) * 256 + this.byteLido;
                    // Read setup prefetches the byte at the new address into ByteReadBuff and
                    // advances regEnd, so lePortaDados starts from that byte.
                    ByteReadBuff = vidMem[regEnd++];
                    regEnd %= 0x4000;
                    break;

            case 1: // Reg. de Endereço para escrita
                    regEnd = (byteLido & 0x3F) * 256 + this.byteLido;
                    break;

            case 2: // Registros Internos
                    // For register writes the value is the latched first byte and the register
                    // number is the low three bits of the second, e.g. 0x06 then 0x82 sets
                    // register 2 to 6.
                    registros[byteLido & 0x07] = this.byteLido;
                
                    // Registers 0 and 1 both hold mode bits, so either one recomputes screenAtual
                    // and every table base; registers 2–6 each move only their own table.
                    switch (byteLido & 0x07) {
                        case 0:
                            // Mode bit 0x02 of register 0 with register 1's bits 0x18 clear gives
                            // screen 2; without that bit, register 1 bits 00, 01 and 10 give
                            // screens 1, 3 and 0. Any other combination keeps the previous
                            // screenAtual.
                            if ((this.byteLido & 2) == 2) {
                                if (((registros[1] & 0x18) >> 3) == 0) {
                                    screenAtual = 2;
                                }
                            } else {
                                switch ((registros[1] & 0X18) >> 3) {
                                    case 0: screenAtual = 1; break;
                                    case 1: screenAtual = 3; break;
                                    case 2: screenAtual = 0; break;
                                }
                            }
                        
                            if (screenAtual == 2) {
                                // In screen 2 only the top bit of register 3 and bit 0x04 of
                                // register 4 count, so the colour and pattern tables sit at 0 or
                                // 0x2000; in other modes register 3 × 64 and register 4's low
                                // three bits × 2048 are used.
                                tabCor  = (registros[3] & 0x80) << 6;
                                tabCar  = (registros[4] & 0x04) << 11;
                            } else {
                                tabCor  = registros[3] << 6;
                                tabCar  = (registros[4] & 0x07) << 11;
                            }
                        
                            // Name table at (reg2 & 0x0F) × 1024, e.g. 6 gives 0x1800; sprite
                            // attributes move in steps of 128 bytes and sprite patterns in steps
                            // of 2048.
                            tabNome = (registros[2] & 0x0F) << 10;
                            tabAtrSpt = (registros[5] & 0x7F) << 7;
                            tabImgSpt = (registros[6] & 0x07) << 11;
                            break;
                        
                        case 1:
                            // Same decoding as for register 0, but here the new value of register
                            // 1 is in this.byteLido and register 0 is read from registros.
                            if ((registros[0] & 2) == 2) {
                                if (((this.byteLido & 0x18) >> 3) == 0) {
                                    screenAtual = 2;
                                }
                            } else {
                                switch ((this.byteLido & 0x18) >> 3) {
                                    case 0: screenAtual = 1; break;
                                    case 1: screenAtual = 3; break;
                                    case 2: screenAtual = 0; break;
                                }
                            }
                        
                            if (screenAtual == 2) {
                                tabCor  = (registros[3] & 0x80) << 6;
                                tabCar  = (registros[4] & 0x04) << 11;
                            } else {
                                tabCor  = registros[3] << 6;
                                tabCar  = (registros[4] & 0x07) << 11;
                            }
                        
                            tabNome = (registros[2] & 0x0F) << 10;
                            tabAtrSpt = (registros[5] & 0x7F) << 7;
                            tabImgSpt = (registros[6] & 0x07) << 11;
                            break;
                        
                        case 2: tabNome = (registros[2] & 0x0F) << 10; break;
                        case 3:
                            // The colour base depends on the mode already in force.
                            if (screenAtual == 2) {
                                tabCor = (registros[3] & 0x80) << 6;
                            } else {
                                tabCor = registros[3] << 6;
                            }
                            break;
                        
                        case 4:
                            if (screenAtual == 2) {
                                tabCar = (registros[4] & 0x04) << 11;
                            } else {
                                tabCar = (registros[4] & 0x07) << 11;
                            }
                            break;
                        
                        case 5: tabAtrSpt = (registros[5] & 0x7F) << 7; break;
                        case 6: tabImgSpt = (registros[6] & 0x07) << 11; break;
                    }
                    break;
        }
        // Completing the pair re-arms the latch, so the next byte starts a new pair.
        lidoByte = !lidoByte;
        }

        //verifica se configuração de video mudou. se sim atualiza tela
        if ((tmpTabCor  != tabCor) ||
            (tmpTabNome != tabNome) ||
            (tmpTabCar  != tabCar) ||
            (tmpScreen != screenAtual) ||
            (tmpBackDrop != registros[7]))
        {
            // A moved table, a mode change or a new backdrop colour in register 7 makes
            // montaUsandoMemoria redraw all cells instead of following the dirty chain.
            atualizaTodaTela = true;
        }
    }

// -----------------------------------------------------------
// tms9128::escrevePortaDados
// -----------------------------------------------------------
    public void escrevePortaDados(int valor) {
        //Variaveis para controle mais otimizado para atualizar apenas o que foi modificado.
         boolean changed = false;
         int tmpTamCar   = 0,  tmpTamCor = 0;
         int tmpTamTabN  = 0;

         //Compara valores para verificar se eles se alteram
            if (vidMem[regEnd] != valor) {
                // Writing a byte equal to the one already stored queues nothing.
                changed = true;
            }
            // regEnd is advanced here, so the range tests below treat regEnd - 1 as the written
            // address, hence the > and <= bounds and the -1 offsets.
            vidMem[regEnd++] = valor;
            regEnd %= 0x4000;

        // Table sizes depend on the mode: patterns span 0x1800 bytes in screen 2 (three
        // 256-character banks) and 0x800 otherwise, names 960 entries in screen 0 and 768
        // otherwise, colours 0x1800 bytes in screen 2 and 0x20 otherwise.
        if (changed) {
        //Verifica o tamanho do buffer de caracteres estes faraoh refencia para montar a tela
            tmpTamCar  = (screenAtual ==2) ? 0x1800 : 0x800;

        //atribui tamanho da tabela de nome
            tmpTamTabN = (screenAtual ==0) ? 960 : 768;

        //tamanho do bloco de cor
            tmpTamCor  = (screenAtual ==2) ? 0x1800 : 0x20;

        //Verifica se endereço para escrita  e maior que o end de inicio dos "caracteres"
            if ((regEnd > tabCar) && (regEnd <= tabCar+tmpTamCar)) {

                //Variavel que acha o indice  da tabela de padrao a partir do endereço modificado.
                int i = ((regEnd - tabCar - 1) / 8) % 256;

                // A pattern byte belongs to character ((address - tabCar) / 8) % 256; e.g. address
                // tabCar + 0x81A gives 0x103 % 256 = 3, and every name-table cell holding 3 is
                // queued, across all banks.
                for (int j = tabNome; j < tabNome + tmpTamTabN; j++)  {
                    if (vidMem[j] == i) {
                        // An empty chain simply starts with this cell; otherwise the -1 test skips
                        // cells whose entry already links onward in the chain.
                        if (primeiro == -1) {
                            primeiro = ultimo = j - tabNome;
                        } else {
                           if(dirtyVidMem[j-tabNome] ==-1)
                           {
                                dirtyVidMem[ultimo] = j-tabNome;
                                ultimo          = j-tabNome;
                           }
                         }
                    }
                }
            }
            //Verifica se foi proprio endereço da tabela de nome
            if ((regEnd > tabNome) && (regEnd <= tabNome+tmpTamTabN)) {
                // A name-table write dirties just the cell at offset regEnd - tabNome - 1.
                if (primeiro == -1){
                    primeiro = ultimo = regEnd - tabNome - 1;
                } else {
                    if (dirtyVidMem[regEnd-tabNome-1]==-1){
                        dirtyVidMem[ultimo] = regEnd-tabNome-1;
                        ultimo =  regEnd-tabNome-1;
                    }
                }
            }

            if ((regEnd > tabCor) && (regEnd <= tabCor+tmpTamCor)) {
                // Screen 0 takes its colours from register 7, so colour-table writes queue nothing
                // there; screen 3 matches no case below either.
                if (screenAtual!=0) {
                    switch (screenAtual) {

                        case 1:
                            // In screen 1 each colour byte serves eight consecutive characters:
                            // byte k covers characters 8k to 8k+7, e.g. tabCor + 2 covers
                            // characters 16–23, and every one of the 768 cells showing one of them
                            // is queued.
                            int tmpVal = (regEnd-tabCor-1) * 8;
                            for (int i = tabNome; i < tabNome + 768; i++) {
                                if ((vidMem[i] >= tmpVal) && (vidMem[i] < tmpVal + 8)) {
                                    if (primeiro == -1) {
                                                primeiro = ultimo = i - tabNome;
                                    } else {
                                    if (dirtyVidMem[i-tabNome]==-1) {
                                                dirtyVidMem[ultimo] = i - tabNome;
                                                ultimo          = i - tabNome;
                                        }
                                    }
                                }
                            }
                        break;

                        case  2:
                            // In screen 2 colours are per pattern row, so offset / 8 is a
                            // character number across the three banks: offset 0xA10 gives 322,
                            // that is bank 1 and character 66, and only the 256 name entries of
                            // that third of the screen (tabNome + 256 to + 511) are scanned.
                            int tmpCarPos = (regEnd - tabCor - 1) / 8;
                            int tmpCarPos2 = tmpCarPos / 256;
                            tmpCarPos %= 256;

                            int tmpNamePos = tabNome + (tmpCarPos2*256);

                            for (int i = tmpNamePos; i < tmpNamePos + 256; i++) {
                                if (vidMem[i] == tmpCarPos) {
                                    if (primeiro == -1) {
	                                        primeiro = ultimo = i - tabNome;
                                    } else {
                                 	    if (dirtyVidMem[i-tabNome]==-1){
                                                dirtyVidMem[ultimo] = i - tabNome;
                                                ultimo          = i - tabNome;
	                                    }
	                                }
                                }
                            }
                        break;
                    }
                }
            }
       }
    }

// -----------------------------------------------------------
// tms9128::lePortaDados
// -----------------------------------------------------------
   public int lePortaDados() {
        // Returns the byte prefetched by the previous read or read-address setup and fetches the
        // next one, advancing and wrapping regEnd; data writes share regEnd but do not refresh
        // this buffer.
        int tmpVal = ByteReadBuff;
        ByteReadBuff = vidMem[regEnd++];
        regEnd %= 0x4000;
        return(tmpVal);
    }

// -----------------------------------------------------------
// tms9128::lePortaComandos
// -----------------------------------------------------------
    public int lePortaComandos() {
        // Reading the status clears it, so the 0x80 flag set by montaUsandoMemoria is seen by one
        // read only.
        int tmpVal = regStatus;
        regStatus=0;
        return(tmpVal);
    }

// -----------------------------------------------------------
// tms9128::processEvent
// -----------------------------------------------------------
    public void processEvent(AWTEvent event)
    {
        ((MsxEmu) getParent()).procesaEvento(event);
    }

// -----------------------------------------------------------
// tms9128
// -----------------------------------------------------------
    public tms9128(int ancho, int alto) throws Exception {

        // These masks make AWT deliver focus, key and mouse events to processEvent, which casts
        // the parent to MsxEmu to hand them on, so the canvas must sit inside an MsxEmu.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        this.ancho = ancho;
        this.alto = alto;
        // ancho × alto is only the on-screen size; the emulated picture stays 256×192 and is
        // scaled in atualizaTela.
        setSize(ancho,alto);

        modeloCores = new IndexColorModel(8, 16, m_rgbRedPalette,
                                          m_rgbGreenPalette,
                                          m_rgbBluePalette);

        memoriaTela = new MemoryImageSource(256, 192, modeloCores,
                                            imagemTela, 0, 256);
        // Animated mode lets desenhaOtimizado and montaSprites publish changed rectangles with
        // newPixels.
        memoriaTela.setAnimated(true);

// Iniciando de variáveis Gerais

        lidoByte      = false;
        regEnd        = 0;
        primeiro      = -1;
        ultimo        = -1;
        registros     = new int[8];
        vidMem         = new int[0x4000];
        // One link per possible cell; 960 covers the 40×24 grid of screen 0.
        dirtyVidMem = new int[960] ;
        // The first montaUsandoMemoria with the display enabled redraws everything.
        atualizaTodaTela  = true ;
    
    }

// -----------------------------------------------------------
// tms9128::paint
// -----------------------------------------------------------
    public void paint(Graphics graphics)
    {
        // Both paint and repaint copy the current image straight to the canvas, so repaint draws
        // at once instead of scheduling an update.
        atualizaTela();
    }

// -----------------------------------------------------------
// tms9128::repaint
// -----------------------------------------------------------
    public void repaint()
    {
        atualizaTela();
    }

// -----------------------------------------------------------
// tms9128::desenhaOtimizado
// -----------------------------------------------------------
    private void desenhaOtimizado() {

        int tmpY=0, tmpX=0, tmpBlocoTela=0;
        int tmpTamCell=0,tmpChrPos=0,nxtChar=-1;
        int tmpCorLin=0;
        int tmpTamTabNome=0;
        int tmpColuna=0;
        int plt=0;

        // Screen 0 has 40 columns of 6-pixel cells (960 entries); the other modes have 32 columns
        // of 8-pixel cells (768 entries).
        tmpColuna   = (screenAtual ==0) ? 40 : 32;
        tmpTamCell  = (screenAtual ==0) ? 6 : 8;
        tmpTamTabNome = (screenAtual ==0) ? 960 : 768;

        // Walks the chain from primeiro, drawing each cell and clearing its link as it goes, until
        // a -1 link ends the walk; cells beyond the mode's name-table size are unlinked without
        // drawing.
        while (primeiro > -1) {
            if (primeiro < tmpTamTabNome) {
            // Cell to pixel, e.g. cell 33 in screen 1: x = (33 % 32) × 8 = 8, y = (33 / 32) × 8 =
            // 8.
            tmpX = (primeiro % tmpColuna) * tmpTamCell;
            tmpY = (primeiro / tmpColuna) * 8;
            if (screenAtual == 2) {
                // Screen 2 has a separate 2048-byte pattern bank for each 256-cell third of the
                // screen; the bank stays 0 in other modes.
                tmpBlocoTela = primeiro / 256;
            }
            tmpCorLin = primeiro / tmpColuna;

            // Pattern address = table base + character number × 8 + bank × 2048.
            tmpChrPos = tabCar + (vidMem[primeiro + tabNome] * 8) + (2048*tmpBlocoTela) ;
            for (int i = tmpChrPos; i < tmpChrPos + 8; i++) {
                for (int j = 0; j < 8; j++) {
                    // The row stride is 256 pixels and each row of cells covers 8 × 256 = 2048
                    // bytes of imagemTela.
                    int tmpPosAtual = tmpX + (i - tmpChrPos)*256 + j + (2048*tmpCorLin);
                    int tmpDesloc = 0;
                    int tmpAnd = 0xF;
                    // A set pattern bit takes the high nibble of the colour byte as foreground, a
                    // clear bit the low nibble as background.
                    if ((vidMem[i]&(1 << (7 - j))) >0) {
                        tmpDesloc=4;
                        tmpAnd=0xF0;
                    }

                    switch(screenAtual) {
                        // Screen 0 colours all text from register 7, screen 1 uses one colour byte
                        // per 64 pattern bytes (eight characters), screen 2 one colour byte per
                        // pattern byte at the same offset, and screen 3 draws colour 0.
                        case 0:   plt = (registros[7] & tmpAnd)>>>tmpDesloc; break;
                        case 1:   plt = (vidMem[tabCor + ((i-tabCar)/64)] & tmpAnd)>>>tmpDesloc; break;
                        case 2:   plt = (vidMem[tabCor + (i-tabCar)] & tmpAnd)>>>tmpDesloc; break;
                        default: plt = 0; break;
                    }
                    imagemTela[tmpPosAtual] = (byte)plt;
                }
            }
        // Publishes just this cell's rectangle to the image.
        memoriaTela.newPixels(tmpX, tmpY, tmpTamCell, 8);
        }
        // Reading the next link before setting it to -1 both advances the walk and marks the cell
        // as no longer queued.
        nxtChar = dirtyVidMem[primeiro];
        dirtyVidMem[primeiro] = -1;
        primeiro = nxtChar;
        }
    }

// -----------------------------------------------------------
// tms9128::atualizaTudo
// -----------------------------------------------------------
    private void atualizaTudo() {

        // Links all 960 cells in order, with 959 pointing back to 0; the walk then revisits cell 0
        // once, finds its link already -1 and stops, so every cell is drawn.
        for (int idx=0; idx<960; idx++) {
            dirtyVidMem[idx] = (idx+1)%960;
        }

        primeiro = 0;
        desenhaOtimizado();
        atualizaTodaTela = false;
    }

// -----------------------------------------------------------
// tms9128::montaUsandoMemoria
// -----------------------------------------------------------
    public void montaUsandoMemoria() {

        // Bit 0x40 of register 1 gates drawing: while it is clear nothing is redrawn and queued
        // cells stay in the chain, but the status flag is still raised and the last image is shown
        // again.
        if ((registros[1] & 0x40) >0) {
           if (atualizaTodaTela) {
               atualizaTudo();
	    } else {
               desenhaOtimizado();
	    }

            if (screenAtual!=0) {
              // Sprites are drawn after the background so they overlay it; they are skipped in
              // screen 0.
              montaSprites();
            }
	    atualizaTodaTela=false;

         }
         // 0x80 in the status marks that a refresh has happened; lePortaComandos clears it.
         regStatus|=0x80;
         atualizaTela();
    }

// -----------------------------------------------------------
// tms9128::montaSprites
// -----------------------------------------------------------
    private void montaSprites() {

       // Bit 0x02 of register 1 selects 16×16 sprites drawn as four 8×8 quarters; otherwise each
       // sprite is one 8×8 block.
       int  tmpSubSpt = ((registros[1] & 0x02)>0) ? 4 : 1 ;
       int  tmpTamSpt = ((registros[1] & 0x02)>0) ? 16 : 8 ;
       int  tmpPosSpt = tabAtrSpt;
       int  tmpPosTela= 0;
       int  tmpCorSprite = 0;


       // 0xD0 na coordenada Y marca o fim da tabela de atributos
       while ((tmpPosSpt < tabAtrSpt + 128) && (vidMem[tmpPosSpt] != 0xD0)) {
                // Steps through 4-byte entries (Y, X, pattern, colour), at most 32 of them in 128
                // bytes.
                tmpPosSpt+=4;
           }

      // Backs up to the last entry before the terminator, then draws from it down to the first, so
      // lower-numbered sprites are painted last and end up on top.
      tmpPosSpt-=4;

      while (tmpPosSpt >= tabAtrSpt) {
                    
        //Pega Posição na Tela do Sprite
        tmpPosTela = ((vidMem[tmpPosSpt]+1)  /8)*32 + (vidMem[tmpPosSpt+1]  /8);

        // The cell under the top-left corner is ((Y + 1) / 8) × 32 + X / 8, e.g. Y = 15, X = 20
        // gives 2 × 32 + 2 = 66; positions from cell 768 on, such as Y near 255, queue nothing.
        if (tmpPosTela < 768) {
            if (primeiro == -1) {
                ultimo = tmpPosTela;
                primeiro = tmpPosTela;
            }

            // The 3×3 block of cells from that corner is queued, so the next background pass
            // redraws those cells over the sprite pixels drawn now.
            int tmpLista[] = {0, 1, 32, 33, 2, 34, 64, 65, 66};
            for (int idx=0; idx<tmpLista.length; idx++) {
                if (dirtyVidMem[ tmpPosTela+ tmpLista[idx] ] == -1 &&
                    tmpPosTela+ tmpLista[idx]<768)
                {
                    dirtyVidMem[ultimo] =  tmpPosTela + tmpLista[idx];
                    ultimo           =  tmpPosTela + tmpLista[idx];
                }
            }
        }
    
      for (int sptCnt=0; sptCnt<tmpSubSpt; sptCnt++) {

            // The quarters use consecutive 8-byte patterns starting at the sprite's name, whose low
            // two bits are ignored for 16×16 sprites, in the order top-left, bottom-left, top-right,
            // bottom-right, matching the offsets below.
            int tmpPosPsrt = tabImgSpt + ((vidMem[tmpPosSpt+2] & (tmpSubSpt==4 ? 0xFC : 0xFF))*8) + (8*sptCnt);

            int tmpPosImg;

            switch(sptCnt) {
                // Each quarter's top-left pixel index is X + (Y + 1) × 256, moved 8 rows down for
                // quarter 1, 8 pixels right for quarter 2 and both for quarter 3; the sprite
                // starts one line below its Y value.
                case 0: tmpPosImg = vidMem[tmpPosSpt+1]   + ((vidMem[tmpPosSpt]+1)*256 ); break;
                case 1: tmpPosImg = vidMem[tmpPosSpt+1]   + ((vidMem[tmpPosSpt]+9)*256 ); break;
                case 2: tmpPosImg = (vidMem[tmpPosSpt+1]+8) + ((vidMem[tmpPosSpt]+1)*256 ); break;
                case 3: tmpPosImg = (vidMem[tmpPosSpt+1]+8) + ((vidMem[tmpPosSpt]+9)*256 );  break;
                default : tmpPosImg = 0;
            } 

            // 47104 is 184 × 256: a quarter is drawn only if it starts on row 183 or above, which
            // keeps its eight rows inside the 49152-byte image (the furthest write is index
            // 48902).
            if ((tmpPosImg >=0) && (tmpPosImg < 47104)) {

                    // The colour is the low nibble of the fourth attribute byte; clear pattern
                    // bits and colour 0 (transparent) leave the background as it is.
                    tmpCorSprite = (vidMem[tmpPosSpt+3]&0x0F);
                    for (int lnhSpt=tmpPosPsrt; lnhSpt<tmpPosPsrt+8; lnhSpt++) {
                        for (int colSpt=0; colSpt<8; colSpt++) {
                            if (tmpCorSprite != 0 && (vidMem[lnhSpt] & (1 <<(7-(colSpt)))) >0) {
                                // Pixel index = quarter origin + column + pattern row × 256.
                                imagemTela[tmpPosImg+colSpt + (  (lnhSpt-tmpPosPsrt) << 8)] =  (byte) tmpCorSprite;
                            }
                        }
                    }
            }

      }//Fim For sprite

        // Publishes the sprite's rectangle at (X, Y + 1), 8 or 16 pixels square.
        memoriaTela.newPixels(vidMem[tmpPosSpt+1], vidMem[tmpPosSpt]+1, tmpTamSpt, tmpTamSpt);
        tmpPosSpt-=4;
      }//Fim While
    }

// -----------------------------------------------------------
// tms9128::atualizaTela
// -----------------------------------------------------------
    public void atualizaTela()
    {
        // The Image is made once; later newPixels calls on the animated source update what it
        // shows.
        if (tela == null) {
            tela = createImage(memoriaTela);
       }
       Graphics g = getGraphics();
       // Scales the 256×192 picture to the canvas size ancho × alto, then releases the Graphics
       // obtained from getGraphics.
       g.drawImage(tela, 0, 0, ancho, alto, null);
       g.dispose();
    }

}
