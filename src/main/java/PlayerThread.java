/*
 * Emulates a three-channel square-wave sound generator with a shared volume envelope, turning
 * register writes into 8-bit audio samples. The emulator calls out8 to store register values in
 * the fields, while run, on this thread, reads those fields for each sample, builds blocks of 64
 * samples and writes them to the line. The registers can be changed at any time during playback;
 * terminate ends the loop after the block in progress.
 */
import javax.sound.sampled.SourceDataLine;

class PlayerThread extends Thread {



 /**
  * Added to every phase counter once per sample, so a tone channel flips after about pitch/27
  * samples. For example, pitch 270 flips every 10 samples, which gives a full wave of 20 samples.
  */
 private static final int FREQ_SCALE = 27;     //Parámetro muy importante. Define el porcentaje de longitud de onda
 private SourceDataLine m_line;
 private volatile boolean m_stop;

// Registers
 private static final int R_FTC_A = 0 ;
 private static final int R_CTC_A = 1 ;
 private static final int R_FTC_B = 2 ;
 private static final int R_CTC_B = 3 ;
 private static final int R_FTC_C = 4 ;
 private static final int R_CTC_C = 5 ;
 private static final int R_NOISE = 6 ;
 private static final int R_MIXER = 7 ;
 private static final int R_AMP_A = 8 ;
 private static final int R_AMP_B = 9 ;
 private static final int R_AMP_C = 10 ;
 private static final int R_FPC_E = 11 ;
 private static final int R_CPC_E = 12 ;
 private static final int R_ENVELOPE = 13 ;
 private static final int R_RS232_A = 14 ;
 private static final int R_RS232_B = 15 ;

 // Envelope states
 private static final int ENV_ATTACK = 0 ;
 private static final int ENV_DECAY = 1 ;
 private static final int ENV_SUSTAIN_LOW = 2 ;
 private static final int ENV_SUSTAIN_HIGH = 3 ;
 private static final int ENV_NOP = -1 ;

 // Envelope state machine
 private static final int[] ENV_STATES = new int[] {
   ENV_DECAY, ENV_SUSTAIN_LOW, ENV_DECAY, ENV_SUSTAIN_LOW,
   ENV_DECAY, ENV_SUSTAIN_LOW, ENV_DECAY, ENV_SUSTAIN_LOW,
   ENV_ATTACK, ENV_SUSTAIN_LOW, ENV_ATTACK, ENV_SUSTAIN_LOW,
   ENV_ATTACK, ENV_SUSTAIN_LOW, ENV_ATTACK, ENV_SUSTAIN_LOW,
   ENV_DECAY, ENV_NOP, ENV_DECAY, ENV_SUSTAIN_LOW,
   ENV_DECAY, ENV_ATTACK, ENV_DECAY, ENV_SUSTAIN_HIGH,
   ENV_ATTACK, ENV_NOP, ENV_ATTACK, ENV_SUSTAIN_HIGH,
   ENV_ATTACK, ENV_DECAY, ENV_ATTACK, ENV_SUSTAIN_LOW
 };

 private int m_pitchA;
 private int m_pitchB;
 private int m_pitchC;
 private int m_noise;
 private int m_mixer;
 private int m_amplitudeA;
 private int m_amplitudeB;
 private int m_amplitudeC;
 private int m_periodE;
 private int m_envelope;
 private boolean m_isEnvelopeA;
 private boolean m_isEnvelopeB;
 private boolean m_isEnvelopeC;
 private boolean m_envelopeReset;
 private int m_rs232a;
 private int m_rs232b;

 public PlayerThread( SourceDataLine line ) {
  m_line = line;
 }

 /**
  * The port is a register index from 0 to 15; any other value is ignored. Fine registers replace
  * the low 8 bits and keep bits 8-11, and coarse registers shift data up by 8. For example, coarse
  * 1 and fine 0x20 give 0x120 = 288.
  */
 public void out8( int port, int	data ) {
  switch( port ) {
   case R_FTC_A:
    m_pitchA = (m_pitchA & 0xF00) | data;
	break;
   case R_CTC_A:
    m_pitchA = (data << 8) | (m_pitchA & 0xFF);
	break;
   case R_FTC_B:
    m_pitchB = (m_pitchB & 0xF00) | data;
	break;
   case R_CTC_B:
    m_pitchB = (data << 8) | (m_pitchB & 0xFF);
	break;
   case R_FTC_C:
    m_pitchC = (m_pitchC & 0xF00) | data;
	break;
   case R_CTC_C:
    m_pitchC = (data << 8) | (m_pitchC & 0xFF);
	break;
   case R_NOISE:
    m_noise = data;
	break;
   case R_MIXER:
    m_mixer = data;
	break;
   case R_AMP_A:
    m_amplitudeA = data & 15;
    m_isEnvelopeA = (data & 16) == 16;
	break;
   case R_AMP_B:
    m_amplitudeB = data & 15;
    m_isEnvelopeB = (data & 16) == 16;
	break;
   case R_AMP_C:
    m_amplitudeC = data & 15;
    m_isEnvelopeC = (data & 16) == 16;
	break;
   case R_FPC_E:
    m_periodE = (m_periodE & 0xF00) | data;
	break;
   case R_CPC_E:
    m_periodE = (data << 8) | (m_periodE & 0xFF);
	break;
   case R_ENVELOPE:
    // Only sets a flag; run picks it up at its next sample and restarts the envelope from the
    // start of the chosen pair.
    m_envelope = data & 15;
    m_envelopeReset = true;
	break;
   case R_RS232_A:
    m_rs232a = data;
	break;
   case R_RS232_B:
    m_rs232b = data;
	break;
  }
 }


 //------------------------------------------------------------------

 public void run() {

  final int bufferSize = 64;
  byte[] buffer = new byte[ bufferSize ];
  int pcA=0, pcB=0, pcC=0;
  int outA=0, outB=0, outC=0;
  int counterE=0, stepE=0, amplitudeE=0;
  int stateE=0;

  while( ! m_stop ) {


//inicio del bucle principal que repetirá bufferSize veces

   for( int i=0; i<bufferSize; i++ ) {
    int dacOutput = 0;


    //
    //pone en stateE el estado de la maquina de estados para la envolvente
    if( m_envelopeReset ){
     m_envelopeReset = false;
     stateE = m_envelope * 2;
     counterE = 0;
     stepE = 0;
    }


    counterE += FREQ_SCALE;
    // The envelope takes a step every periodE*16/27 samples. With periodE 0 the test always
    // passes, so it steps on every sample. amplitudeE only changes inside this branch.
    if( counterE >= (m_periodE << 4)) { //m_periodE * 16
     counterE -= m_periodE << 4;
     stepE++;
     if( stepE == 16 ) {
      stepE = 0;
      // Once 16 steps are done, an even state moves to its odd partner unless that partner is NOP.
      // An odd attack or decay goes back to the even state, which makes the two phases alternate,
      // while an odd sustain stays where it is.
      if( (stateE&1) == 0 ) {
       stateE++;
       if( ENV_STATES[stateE] == ENV_NOP ) stateE--;
      }
      else {
       switch( ENV_STATES[stateE] ) {
        case ENV_ATTACK:
	case ENV_DECAY:
	 stateE--;
	 break;
       }
      }
     }
     switch( ENV_STATES[stateE] ) {
      case ENV_ATTACK:
       amplitudeE = stepE;
       break;
      case ENV_DECAY:
       amplitudeE = 15 - stepE;
       break;
      case ENV_SUSTAIN_LOW:
       amplitudeE = 0;
       break;
      case ENV_SUSTAIN_HIGH:
       amplitudeE = 15;
       break;
     }
    }

    int ampA,ampB,ampC;
    // A clear mixer bit lets the channel sound; a set bit silences it whatever its pitch.
    if( (m_mixer & 1) == 0 ) {
     if( m_isEnvelopeA ) {
      ampA = amplitudeE;
     }
     else ampA = m_amplitudeA;

    }
    else ampA = 0;
    if( (m_mixer & 2) == 0 ) {
     if( m_isEnvelopeB ) {
      ampB = amplitudeE;
     }
     else ampB = m_amplitudeB;
    }
    else ampB = 0;
    if( (m_mixer & 4) == 0 ) {
     if( m_isEnvelopeC ) {
      ampC = amplitudeE;
     }
     else ampC = m_amplitudeC;
    }
    else ampC = 0;


   //****************************************************************************************************
   //Recordar que pitch es el periodo, con lo que esto cambia la frecuencia
   //Solo se genera la onda del canal si su periodo es mayor que 0
    if( m_pitchA > 0 ) { //si pitchA es mayor que 0
     // The first channel assigns rather than adds, because dacOutput starts each sample at 0.
     if( outA!=0 ) dacOutput = ampA<<3; //si outA es distinto de 0 entonces metemos en dacOutput /... el voltaje en cuestion
     //Estas líneas avanzan el contador y alternan outA al completar medio periodo
     pcA += FREQ_SCALE;  //pcA incrementa de 27 en 27
     if( pcA >= m_pitchA ) { //
      outA = outA == 0 ? 1 : 0;
      pcA -= m_pitchA;
     }
    }

    if( m_pitchB > 0 ) {
     if( outB!=0 ) dacOutput += ampB<<3;
     pcB += FREQ_SCALE;
     if( pcB >= m_pitchB ) {
      outB = outB == 0 ? 1 : 0;
      pcB -= m_pitchB;
     }
    }

    if( m_pitchC > 0 ) {
     if( outC!=0 ) dacOutput += ampC<<3;
     pcC += FREQ_SCALE;
     if( pcC >= m_pitchC ) {
      outC = outC == 0 ? 1 : 0;
      pcC -= m_pitchC;
     }
    }

    // Each channel adds at most 15<<3 = 120, so three channels reach 360, and dividing by 3 brings
    // this to 120, which fits in a signed byte.
    buffer[i] = (byte)(dacOutput / 3);
   }

   // SourceDataLine.write blocks until the line takes the whole block, which keeps this loop at
   // the playback rate.
   m_line.write( buffer, 0, bufferSize );
  }

 }


 /**
  * m_stop is volatile so that run sees the change. The while loop only checks it between blocks.
  */
 public void terminate() {
  m_stop = true;
 }

}
