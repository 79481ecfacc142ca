/**
 * Procesador Z80: las instrucciones documentadas y las no documentadas que usa el software de MSX
 * (mitades de IX/IY, SLL, formas DD CB / FD CB), flags exactos, registro R, HALT, el retraso de EI,
 * modos de interrupcion 0, 1 y 2 (el bus del MSX responde 0xFF) y ciclos T. La maquina que lo
 * extiende pone la memoria y los puertos.
 */
public abstract class Z80 {

 static final int FC=0x01, FN=0x02, FP=0x04, F3=0x08, FH=0x10, F5=0x20, FZ=0x40, FS=0x80;
 /**
  * 0xA8 keeps the S, 5 and 3 bits of the value itself.
  */
 static final int[] SZ53=new int[256], SZ53P=new int[256];   //flags S, Z, 5, 3 (y paridad) de cada valor
 static{
  for(int v=0; v<256; v++){
   SZ53[v]=(v&0xA8)|(v==0?FZ:0);
   SZ53P[v]=SZ53[v]|((Integer.bitCount(v)&1)==0?FP:0);
  }
 }

 int a,f,b,c,d,e,h,l;                      //registros principales
 int a_,f_,b_,c_,d_,e_,h_,l_;              //registros alternativos
 /**
  * LD R,A sets bit 7 here. Instruction fetches only increment r, and reads keep just its low 7
  * bits.
  */
 int ix,iy,sp,pc,i,r,r7;                   //r7 guarda el bit 7 de R
 int im;                                   //modo de interrupcion
 boolean iff1,iff2,halt;
 boolean irq;                              //linea de interrupcion, la pone la maquina
 boolean eiPendiente;                      //la instruccion tras EI no acepta interrupciones
 int ciclos;                               //ciclos T ejecutados

 private int pref;                         //0, 0xDD o 0xFD
 private boolean mitades;                  //H y L se leen como IXH/IXL (IYH/IYL)
 private int dm;                           //direccion del operando (HL) o (IX+d)

 abstract int lee(int dir);
 abstract void escribe(int dir,int v);
 abstract int entrada(int puerto);
 abstract void salida(int puerto,int v);

 //estado de encendido
 public void reset(){
  pc=i=r=r7=im=0;
  a=f=0xFF; sp=0xFFFF;
  iff1=iff2=halt=eiPendiente=irq=false;
 }

 //ejecuta una instruccion o acepta una interrupcion
 public void paso(){
  // An interrupt is accepted only with the line up, IFF1 set and not right after EI.
  if(irq&&iff1&&!eiPendiente){ interrupcion(); return; }
  eiPendiente=false;
  // A halted CPU keeps doing NOPs: R grows and 4 cycles pass.
  if(halt){ r++; ciclos+=4; return; }
  pref=0;
  int op=m1();
  // With chained DD/FD the last one wins, and each costs 4 cycles.
  while(op==0xDD||op==0xFD){ pref=op; ciclos+=4; op=m1(); }
  // ED drops any index prefix.
  if(op==0xED) pref=0;
  // Any DD/FD makes H and L mean the index halves until an (IX+d) form turns this off.
  mitades=pref!=0;
  if(op==0xCB){
   // In DD CB d op the signed displacement comes before the opcode: 0xFE gives IX-2. That opcode
   // is read without an M1 fetch, so R does not grow.
   if(pref==0) cb(m1(),false);
   else{ dm=(idx()+(byte)n8())&0xFFFF; cb(n8(),true); }
  }
  else if(op==0xED) ed(m1());
  else principal(op);
 }

 private void interrupcion(){
  halt=false; iff1=iff2=false; r++;
  // In mode 2 the vector is read at I*256+0xFF: with I=0x40, at 0x40FF.
  push(pc);
  //en modo 0 el bus da 0xFF, que es RST 38h
  if(im==2){ pc=lee16(i<<8|0xFF); ciclos+=19; }
  else{ pc=0x38; ciclos+=13; }
 }

 private int m1(){ r++; return n8(); }
 private int n8(){ int v=lee(pc); pc=(pc+1)&0xFFFF; return v; }
 private int n16(){ int v=n8(); return v|n8()<<8; }
 private int lee16(int dir){ return lee(dir)|lee((dir+1)&0xFFFF)<<8; }
 private void escribe16(int dir,int v){ escribe(dir,v&0xFF); escribe((dir+1)&0xFFFF,(v>>8)&0xFF); }
 private void push(int v){ sp=(sp-2)&0xFFFF; escribe16(sp,v); }
 private int pop(){ int v=lee16(sp); sp=(sp+2)&0xFFFF; return v; }
 private int idx(){ return pref==0xDD?ix:iy; }
 private void ponIdx(int v){ if(pref==0xDD) ix=v&0xFFFF; else iy=v&0xFFFF; }
 //calcula la direccion de (HL) o (IX+d)
 private void dirMem(){ dm= pref==0 ? h<<8|l : (idx()+(byte)n8())&0xFFFF; }

 //registro de 8 bits por su numero: B C D E H L (HL) A
 private int reg(int n){
  switch(n){
   case 0: return b;
   case 1: return c;
   case 2: return d;
   case 3: return e;
   // With an (IX+d) operand mitades is off, so LD H,(IX+d) writes the real H.
   case 4: return mitades ? idx()>>8 : h;
   case 5: return mitades ? idx()&0xFF : l;
   case 6: return lee(dm);
   default: return a;
  }
 }

 private void ponReg(int n,int v){
  switch(n){
   case 0: b=v; break;
   case 1: c=v; break;
   case 2: d=v; break;
   case 3: e=v; break;
   case 4: if(mitades) ponIdx(idx()&0xFF|v<<8); else h=v; break;
   case 5: if(mitades) ponIdx(idx()&0xFF00|v); else l=v; break;
   case 6: escribe(dm,v); break;
   default: a=v;
  }
 }

 //pares de registros: BC DE HL(IX/IY) SP
 private int rp(int p){
  switch(p){
   case 0: return b<<8|c;
   case 1: return d<<8|e;
   case 2: return pref==0 ? h<<8|l : idx();
   default: return sp;
  }
 }

 private void ponRp(int p,int v){
  v&=0xFFFF;
  switch(p){
   case 0: b=v>>8; c=v&0xFF; break;
   case 1: d=v>>8; e=v&0xFF; break;
   case 2: if(pref==0){ h=v>>8; l=v&0xFF; } else ponIdx(v); break;
   default: sp=v;
  }
 }

 //condiciones NZ Z NC C PO PE P M
 private boolean cond(int y){
  int m= y<2 ? FZ : y<4 ? FC : y<6 ? FP : FS;
  // Even y tests the flag clear and odd y tests it set: y=3 (C) is FC set.
  return ((f&m)!=0)==((y&1)!=0);
 }

 //ADD ADC SUB SBC AND XOR OR CP
 private void alu(int op,int v){
  // Only ADC and SBC use the carry in.
  int cf= (op==1||op==3) ? f&FC : 0, res;
  switch(op){
   case 0: case 1:
    res=a+v+cf;
    // Overflow (bit 7) is shifted down to FP (0x04). res>>8 is the carry, 0 or 1 since res is at
    // most 0x1FF.
    f=SZ53[res&0xFF]|((a^v^res)&FH)|(((a^~v)&(a^res)&0x80)>>5)|(res>>8);
    a=res&0xFF;
    break;
   case 2: case 3: case 7:
    res=a-v-cf;
    // CP takes flags 5 and 3 from the operand, not the result. A negative res sets the borrow
    // through (res>>8)&FC.
    f=(op==7 ? SZ53[res&0xFF]&~0x28|v&0x28 : SZ53[res&0xFF])|((a^v^res)&FH)
     |(((a^v)&(a^res)&0x80)>>5)|FN|((res>>8)&FC);
    if(op!=7) a=res&0xFF;
    break;
   case 4: a&=v; f=SZ53P[a]|FH; break;
   case 5: a^=v; f=SZ53P[a]; break;
   default: a|=v; f=SZ53P[a];
  }
 }

 private int inc(int v){
  v=(v+1)&0xFF;
  // INC overflows only from 0x7F to 0x80.
  f=(f&FC)|SZ53[v]|((v&0xF)==0?FH:0)|(v==0x80?FP:0);
  return v;
 }

 private int dec(int v){
  f=(f&FC)|FN|((v&0xF)==0?FH:0);
  v=(v-1)&0xFF;
  f|=SZ53[v]|(v==0x7F?FP:0);
  return v;
 }

 //ADC HL,rr y SBC HL,rr
 private void adcSbc(boolean resta,int v){
  int x=h<<8|l, res= resta ? x-v-(f&FC) : x+v+(f&FC);
  int ov= resta ? (x^v)&(x^res) : (x^~v)&(x^res);
  // Bits 15 and 11 give overflow (ov>>13 lands on FP) and half carry. S, 5 and 3 come from the
  // high byte.
  f=((res>>8)&0xA8)|((res&0xFFFF)==0?FZ:0)|(((x^v^res)>>8)&FH)|((ov>>13)&FP)|(resta?FN:0)|((res>>16)&FC);
  h=(res>>8)&0xFF; l=res&0xFF;
 }

 //RLC RRC RL RR SLA SRA SLL SRL
 private int rota(int y,int v){
  int cf;
  switch(y){
   case 0: cf=v>>7; v=(v<<1|cf)&0xFF; break;
   case 1: cf=v&1; v=v>>1|cf<<7; break;
   case 2: cf=v>>7; v=(v<<1|f&FC)&0xFF; break;
   case 3: cf=v&1; v=v>>1|(f&FC)<<7; break;
   case 4: cf=v>>7; v=(v<<1)&0xFF; break;
   case 5: cf=v&1; v=v>>1|v&0x80; break;
   case 6: cf=v>>7; v=(v<<1|1)&0xFF; break;
   default: cf=v&1; v>>=1;
  }
  f=SZ53P[v]|cf;
  return v;
 }

 private void principal(int op){
  int y=(op>>3)&7, z=op&7, p=y>>1, q=y&1, v;
  switch(op>>6){
   case 0:
    switch(z){
     case 0:
      if(y==0) ciclos+=4;                                          //NOP
      else if(y==1){                                               //EX AF,AF'
       v=a; a=a_; a_=v; v=f; f=f_; f_=v; ciclos+=4;
      }
      else if(y==2){                                               //DJNZ
       v=(byte)n8(); b=(b-1)&0xFF;
       if(b!=0){ pc=(pc+v)&0xFFFF; ciclos+=13; } else ciclos+=8;
      }
      else{                                                        //JR y JR cc
       v=(byte)n8();
       if(y==3||cond(y-4)){ pc=(pc+v)&0xFFFF; ciclos+=12; } else ciclos+=7;
      }
      break;
     case 1:
      if(q==0) ponRp(p,n16());                                     //LD rr,nn
      else{                                                        //ADD HL,rr
       int x=rp(2), w=rp(p), res=x+w;
       // ADD HL keeps S, Z and P. 5, 3 and H come from the high byte and res>>16 is the carry.
       f=(f&(FS|FZ|FP))|((res>>8)&0x28)|(((x^w^res)>>8)&FH)|(res>>16);
       ponRp(2,res);
      }
      ciclos+= q==0 ? 10 : 11;
      break;
     case 2:
      v= p==0 ? b<<8|c : p==1 ? d<<8|e : n16();
      if(p==2){                                                    //LD (nn),HL y LD HL,(nn)
       // With a prefix these move IX or IY.
       if(q==0) escribe16(v,rp(2)); else ponRp(2,lee16(v));
       ciclos+=16;
      }
      else{                                                        //LD (rr),A y LD A,(rr)
       if(q==0) escribe(v,a); else a=lee(v);
       // p==3 is LD (nn),A or LD A,(nn), with the address read above.
       ciclos+= p==3 ? 13 : 7;
      }
      break;
     case 3: ponRp(p,rp(p)+(q==0?1:-1)); ciclos+=6; break;         //INC rr, DEC rr
     case 4: case 5:                                               //INC r, DEC r
      if(y==6){ dirMem(); ciclos+= pref!=0 ? 19 : 11; } else ciclos+=4;
      v=reg(y);
      ponReg(y, z==4 ? inc(v) : dec(v));
      break;
     case 6:                                                       //LD r,n
      // In LD (IX+d),n the displacement comes before n, so dirMem must read first.
      if(y==6){ dirMem(); ciclos+= pref!=0 ? 15 : 10; } else ciclos+=7;
      ponReg(y,n8());
      break;
     default:
      ciclos+=4;
      if(y<4){                                                     //RLCA RRCA RLA RRA
       v=f&(FS|FZ|FP);
       a=rota(y,a);
       f=v|(f&(F5|F3|FC));
      }
      else if(y==4){                                               //DAA
       int t=0, cf=f&FC, hf;
       // Example: A=0x9A after an add with H and C clear gives t=0x66, A=0x00 and carry set.
       if((f&FH)!=0||(a&0xF)>9) t=6;
       if(cf!=0||a>0x99){ t|=0x60; cf=FC; }
       if((f&FN)!=0){ hf= (f&FH)!=0&&(a&0xF)<6 ? FH : 0; a=(a-t)&0xFF; }
       else{ hf= (a&0xF)>9 ? FH : 0; a=(a+t)&0xFF; }
       f=SZ53P[a]|(f&FN)|cf|hf;
      }
      else if(y==5){ a^=0xFF; f=(f&(FS|FZ|FP|FC))|FH|FN|(a&0x28); }            //CPL
      else if(y==6) f=(f&(FS|FZ|FP))|FC|(a&0x28);                             //SCF
      else f=(f&(FS|FZ|FP))|((f&FC)<<4)|(a&0x28)|((f&FC)^FC);                 //CCF
    }
    break;
   case 1:
    if(op==0x76){ halt=true; ciclos+=4; break; }                  //HALT
    // Turning mitades off makes the register side plain H or L when the other side is memory.
    if(y==6||z==6){ mitades=false; dirMem(); ciclos+= pref!=0 ? 15 : 7; }    //LD r,r'
    else ciclos+=4;
    ponReg(y,reg(z));
    break;
   case 2:
    if(z==6){ dirMem(); ciclos+= pref!=0 ? 15 : 7; } else ciclos+=4;
    alu(y,reg(z));
    break;
   default:
    switch(z){
     case 0:                                                       //RET cc
      if(cond(y)){ pc=pop(); ciclos+=11; } else ciclos+=5;
      break;
     case 1:
      if(q==0){                                                    //POP
       v=pop();
       if(p==3){ a=v>>8; f=v&0xFF; } else ponRp(p,v);
       ciclos+=10;
      }
      else if(p==0){ pc=pop(); ciclos+=10; }                       //RET
      else if(p==1){                                               //EXX
       v=b; b=b_; b_=v; v=c; c=c_; c_=v; v=d; d=d_; d_=v;
       v=e; e=e_; e_=v; v=h; h=h_; h_=v; v=l; l=l_; l_=v;
       ciclos+=4;
      }
      else if(p==2){ pc=rp(2); ciclos+=4; }                        //JP (HL)
      else{ sp=rp(2); ciclos+=6; }                                 //LD SP,HL
      break;
     case 2:                                                       //JP cc,nn
      v=n16(); if(cond(y)) pc=v;
      ciclos+=10;
      break;
     case 3:
      switch(y){
       case 0: pc=n16(); ciclos+=10; break;                        //JP nn
       // A goes on the high byte of the port address. MSX.entrada looks only at the low byte.
       case 2: salida(n8()|a<<8,a); ciclos+=11; break;             //OUT (n),A
       case 3: a=entrada(n8()|a<<8); ciclos+=11; break;            //IN A,(n)
       case 4: v=lee16(sp); escribe16(sp,rp(2)); ponRp(2,v); ciclos+=19; break;  //EX (SP),HL
       case 5: v=d; d=h; h=v; v=e; e=l; l=v; ciclos+=4; break;     //EX DE,HL
       case 6: iff1=iff2=false; ciclos+=4; break;                  //DI
       default: iff1=iff2=eiPendiente=true; ciclos+=4;             //EI
      }
      break;
     case 4:                                                       //CALL cc,nn
      v=n16();
      if(cond(y)){ push(pc); pc=v; ciclos+=17; } else ciclos+=10;
      break;
     case 5:
      if(q==0){ push(p==3 ? a<<8|f : rp(p)); ciclos+=11; }         //PUSH
      else{ v=n16(); push(pc); pc=v; ciclos+=17; }                 //CALL nn
      break;
     case 6: alu(y,n8()); ciclos+=7; break;                        //ALU n
     default: push(pc); pc=y*8; ciclos+=11;                        //RST
    }
  }
 }

 //prefijo CB, o DD CB / FD CB con la direccion ya en dm
 private void cb(int op,boolean indexado){
  // With DD CB the operand is always (IX+d).
  int y=(op>>3)&7, z=op&7, s= indexado ? 6 : z, v;
  if(!indexado&&z==6) dm=h<<8|l;
  mitades=false;
  v=reg(s);
  switch(op>>6){
   case 0: v=rota(y,v); break;
   case 1:                                                         //BIT
    v&=1<<y;
    // BIT sets P equal to Z. For memory forms 5 and 3 come from the high byte of the address,
    // otherwise from the register.
    f=(f&FC)|FH|(v==0?FZ|FP:0)|(v&FS)|((s==6 ? dm>>8 : reg(z))&0x28);
    ciclos+= s!=6 ? 8 : indexado ? 16 : 12;
    return;
   case 2: v&=~(1<<y); break;                                      //RES
   default: v|=1<<y;                                               //SET
  }
  ponReg(s,v);
  // With an index form, a register z other than 6 also receives the result.
  if(indexado&&z!=6) ponReg(z,v);
  ciclos+= s!=6 ? 8 : indexado ? 19 : 15;
 }

 private void ed(int op){
  int y=(op>>3)&7, z=op&7, p=y>>1, q=y&1, v;
  // ED A0-A3, A8-AB, B0-B3 and B8-BB are the block instructions.
  if((op>>6)==2&&y>=4&&z<=3){ bloque(y,z); return; }
  // Other ED codes outside 0x40-0x7F take 8 cycles and do nothing.
  if((op>>6)!=1){ ciclos+=8; return; }
  switch(z){
   case 0:                                                         //IN r,(C)
    // With y==6 (IN F,(C)) only the flags change.
    v=entrada(b<<8|c); f=(f&FC)|SZ53P[v];
    if(y!=6) ponReg(y,v);
    ciclos+=12;
    break;
   // y==6 sends 0.
   case 1: salida(b<<8|c, y==6 ? 0 : reg(y)); ciclos+=12; break;   //OUT (C),r
   // q==0 is SBC and q==1 is ADC.
   case 2: adcSbc(q==0,rp(p)); ciclos+=15; break;
   case 3:                                                         //LD (nn),rr y LD rr,(nn)
    v=n16();
    if(q==0) escribe16(v,rp(p)); else ponRp(p,lee16(v));
    ciclos+=20;
    break;
   case 4: v=a; a=0; alu(2,v); ciclos+=8; break;                   //NEG
   // Both RETN and RETI copy IFF2 back to IFF1.
   case 5: iff1=iff2; pc=pop(); ciclos+=14; break;                 //RETN, RETI
   // y&3 of 0 or 1 gives mode 0, 2 gives mode 1 and 3 gives mode 2: ED 5E selects IM 2.
   case 6: im= (y&3)<2 ? 0 : (y&3)-1; ciclos+=8; break;            //IM
   default:
    // 9 cycles, except 8 for ED 77/7F (the decrement below) and 18 for RRD/RLD.
    ciclos+=9;
    if(y==0) i=a;                                                  //LD I,A
    else if(y==1){ r=a; r7=a&0x80; }                               //LD R,A
    else if(y<4){                                                  //LD A,I y LD A,R
     a= y==2 ? i : (r&0x7F)|r7;
     f=(f&FC)|SZ53[a]|(iff2?FP:0);
    }
    else if(y<6){                                                  //RRD y RLD
     dm=h<<8|l; v=lee(dm);
     if(y==4){ escribe(dm,(a<<4|v>>4)&0xFF); a=a&0xF0|v&0x0F; }
     else{ escribe(dm,(v<<4|a&0x0F)&0xFF); a=a&0xF0|v>>4; }
     f=(f&FC)|SZ53P[a];
     ciclos+=9;
    }
    else ciclos--;
  }
 }

 //LDI CPI INI OUTI, sus versiones D y las que repiten
 private void bloque(int y,int z){
  // Even y steps up and odd y steps down. y 6 and 7 are the repeating forms.
  int paso= (y&1)==0 ? 1 : -1, hl=h<<8|l, bc=b<<8|c, v, n;
  boolean repite= y>=6;
  switch(z){
   case 0:                                                         //LDI
    v=lee(hl); escribe(d<<8|e,v);
    ponRp(1,(d<<8|e)+paso); ponRp(2,hl+paso); ponRp(0,bc-1);
    n=v+a;
    // n=value+A gives F3 from bit 3 and F5 from bit 1. P stays set while BC has not reached 0.
    f=(f&(FS|FZ|FC))|(bc!=1?FP:0)|(n&F3)|((n<<4)&F5);
    repite&= bc!=1;
    break;
   case 1:                                                         //CPI
    v=lee(hl); n=(a-v)&0xFF;
    ponRp(2,hl+paso); ponRp(0,bc-1);
    int hf=(a^v^n)&FH;
    f=(f&FC)|FN|(SZ53[n]&~0x28)|hf|(bc!=1?FP:0);
    // Before 5 and 3 are taken, n is lowered by one when H is set.
    n-= hf>>4;
    f|=(n&F3)|((n<<4)&F5);
    repite&= bc!=1&&(f&FZ)==0;
    break;
   case 2:                                                         //INI
    v=entrada(bc); escribe(hl,v);
    b=(b-1)&0xFF; ponRp(2,hl+paso);
    // INI uses C plus or minus one, after the step.
    n=v+((c+paso)&0xFF);
    break;
   default:                                                        //OUTI
    v=lee(hl);
    b=(b-1)&0xFF; salida(b<<8|c,v); ponRp(2,hl+paso);
    n=v+l;
  }
  if(z>=2){                                                        //flags de INI y OUTI
   // N is bit 7 of the value, H and C mean n>0xFF, and P is the parity of (n&7)^B.
   f=SZ53[b]|((v>>6)&FN)|(n>0xFF?FH|FC:0)|(SZ53P[(n&7)^b]&FP);
   repite&= b!=0;
  }
  // Repeating moves PC back 2 so the same instruction runs again, costing 21 cycles instead of 16.
  if(repite){ pc=(pc-2)&0xFFFF; ciclos+=21; } else ciclos+=16;
 }

}
