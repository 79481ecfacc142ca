import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The CPU's rules, on 64 KB of plain memory. */
class Z80Test {

 static class Cpu extends Z80 {
  int[] mem=new int[0x10000];
  int lee(int dir){ return mem[dir]; }
  void escribe(int dir,int v){ mem[dir]=v; }
  int entrada(int puerto){ return 0xFF; }
  void salida(int puerto,int v){}

  //carga el programa en 0 y ejecuta n instrucciones
  Cpu corre(int n,int... programa){
   for(int k=0; k<programa.length; k++) mem[k]=programa[k];
   for(int k=0; k<n; k++) paso();
   return this;
  }
 }

 /**
  * SP at 0xF000 puts pushed return addresses at 0xEFFE-0xEFFF, and F at 0 lets the flag asserts
  * compare whole bytes.
  */
 static Cpu cpu(){ Cpu c=new Cpu(); c.reset(); c.sp=0xF000; c.f=0; return c; }

 @Test
 void aluAndDaaFlags(){
  Cpu c=cpu().corre(2, 0x3E,0x7F, 0xC6,0x01);              //LD A,7Fh; ADD A,1
  assertEquals(0x80,c.a);
  // 0x7F+1 = 0x80 is negative, overflows and carries out of bit 3; bits 5 and 3 of 0x80 are clear.
  assertEquals(Z80.FS|Z80.FH|Z80.FP,c.f);                  //desbordamiento y medio acarreo
  c=cpu().corre(2, 0x3E,0x10, 0xD6,0x20);                  //SUB 20h
  assertEquals(0xF0,c.a);
  assertEquals(Z80.FS|Z80.F5|Z80.FN|Z80.FC,c.f);
  c=cpu().corre(2, 0x3E,0x40, 0xFE,0x28);                  //CP 28h: los bits 5 y 3 salen del operando
  assertEquals(0x40,c.a);
  assertEquals(Z80.F5|Z80.F3|Z80.FH|Z80.FN,c.f);
  c=cpu().corre(3, 0x3E,0x15, 0xC6,0x27, 0x27);            //BCD 15+27 = 42
  assertEquals(0x42,c.a);
  // 0x15+0x27 = 0x3C; DAA adds 6 because the low digit is above 9.
  assertEquals(Z80.FH|Z80.FP,c.f);
  c=cpu().corre(3, 0x3E,0x10, 0xD6,0x01, 0x27);            //BCD 10-1 = 09
  assertEquals(0x09,c.a);
  assertEquals(Z80.FN|Z80.FP|Z80.F3,c.f);
  c=cpu().corre(3, 0x3E,0x99, 0xC6,0x01, 0x27);            //BCD 99+1 = 00 con acarreo
  assertEquals(0x00,c.a);
  assertEquals(Z80.FZ|Z80.FH|Z80.FP|Z80.FC,c.f);
  c=cpu().corre(4, 0x21,0x00,0x80, 0x11,0x00,0x80, 0x37, 0xED,0x52);   //SBC HL,DE con acarreo
  assertEquals(0xFF,c.h);
  // 0x8000-0x8000-1 = 0xFFFF: F5 and F3 come from the high byte 0xFF, and H from the borrow out of
  // bit 11.
  assertEquals(Z80.FS|Z80.F5|Z80.FH|Z80.F3|Z80.FN|Z80.FC,c.f);
 }

 @Test
 void blockMovesAndSearches(){
  Cpu c=cpu();
  c.mem[0x100]=1; c.mem[0x101]=2; c.mem[0x102]=3;
  c.corre(4, 0x21,0x00,0x01, 0x11,0x00,0x02, 0x01,0x03,0x00, 0xED,0xB0);  //LDIR de 3 bytes
  assertEquals(9,c.pc);                                    //repite mientras BC no es 0
  c.paso(); c.paso();
  assertEquals(3,c.mem[0x202]);
  assertEquals(0,c.b<<8|c.c);
  assertEquals(0x0103,c.h<<8|c.l);
  assertEquals(0,c.f&Z80.FP);
  // Cycles count from creation: three 10-cycle loads, 21 for each repeated LDIR step and 16 for
  // the last.
  assertEquals(10+10+10+21+21+16,c.ciclos);
  c=cpu();
  c.mem[0x100]=5; c.mem[0x101]=7; c.mem[0x102]=9;
  // Five steps: three loads, then CPIR on 5 with no match and on 7 with a match; HL and BC have
  // already moved past it.
  c.corre(5, 0x21,0x00,0x01, 0x01,0x10,0x00, 0x3E,0x07, 0xED,0xB1);     //CPIR busca 7
  assertEquals(0x0102,c.h<<8|c.l);
  assertEquals(0x0E,c.b<<8|c.c);
  assertEquals(Z80.FZ|Z80.FN|Z80.FP,c.f&(Z80.FZ|Z80.FN|Z80.FP|Z80.FC));
  assertEquals(0x0A,c.pc);
 }

 @Test
 void indexedAddressingAndHalves(){
  Cpu c=cpu();
  c.mem[0x4FFE]=0x5A;
  c.corre(4, 0xDD,0x21,0x00,0x50, 0xDD,0x7E,0xFE,           //LD IX,5000h; LD A,(IX-2)
           0xDD,0x66,0xFE,                                 //LD H,(IX-2): H real, no IXH
           0xDD,0x36,0x05,0x77);                           //LD (IX+5),77h
  assertEquals(0x5A,c.a);
  assertEquals(0x5A,c.h);
  assertEquals(0x5000,c.ix);
  assertEquals(0x77,c.mem[0x5005]);
  assertEquals(14+19+19+19,c.ciclos);
  c=cpu().corre(3, 0xFD,0x21,0x34,0x12, 0xFD,0x7C, 0xFD,0x2C);   //LD A,IYH; INC IYL
  assertEquals(0x12,c.a);
  assertEquals(0x1235,c.iy);
  c=cpu();
  c.mem[0x6FFF]=0x01;
  c.corre(2, 0xFD,0x21,0x00,0x70, 0xFD,0xCB,0xFF,0x38,     //SRL (IY-1) y copia en B
           0xFD,0xCB,0xFF,0x46);                           //BIT 0,(IY-1)
  assertEquals(0x00,c.mem[0x6FFF]);
  assertEquals(0x00,c.b);
  assertEquals(Z80.FZ|Z80.FP|Z80.FC,c.f);
  c.paso();
  // The address 0x6FFF has high byte 0x6F, whose bits 5 and 3 are set; C stays as the SRL left it.
  assertEquals(Z80.FZ|Z80.FH|Z80.FP|Z80.F5|Z80.F3|Z80.FC,c.f);    //bits 5 y 3 de la direccion
  assertEquals(14+23+20,c.ciclos);
 }

 @Test
 void interruptModesAndEiDelay(){
  Cpu c=cpu();
  c.irq=true;
  c.corre(2, 0xFB, 0x00, 0x76);                            //EI; NOP; HALT
  assertEquals(2,c.pc);                                    //tras EI aun se ejecuta el NOP
  c.paso();
  assertEquals(0x38,c.pc);                                 //modo 0: RST 38h
  assertEquals(2,c.mem[0xEFFE]);
  c=cpu();
  c.corre(3, 0xED,0x56, 0xFB, 0x76);                       //IM 1; EI; HALT
  assertEquals(true,c.halt);
  c.irq=true;
  c.paso();
  assertEquals(0x38,c.pc);
  assertEquals(4,c.mem[0xEFFE]);                           //vuelve despues del HALT
  assertEquals(false,c.iff1);
  c=cpu();
  c.mem[0x80FF]=0x34; c.mem[0x8100]=0x12;
  c.corre(5, 0x3E,0x80, 0xED,0x47, 0xED,0x5E, 0xFB, 0x00); //LD I,A; IM 2; EI; NOP
  c.irq=true;
  c.paso();
  assertEquals(0x1234,c.pc);
  assertEquals(7+9+8+4+4+19,c.ciclos);
 }

}
