/*
 * Decodes a list of access units in software on a low-priority daemon thread and paints them,
 * scaled down, into a view added beside the host. play() hands over the frame list and a clock and
 * bumps gen, which loop() notices before it resets the decoder and drops queued pictures; in each
 * Object[] entry, element 2 marks a key frame, element 3 is the time checked against the clock
 * before decoding, and element 1 is the time the picture is shown. render() turns each decoded
 * picture into ARGB pixels, loop() queues them in pend sorted by element 1, and showDue() copies
 * the latest due one into bmp. Decode times feed ema and kms, which drive frame skipping and the
 * quality level that apply() passes to the decoder. stop() clears alive, which ends the thread and
 * removes the view.
 */
package com.velvenia.classic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.ArrayList;

/** Software video path: decodes access units with Avc on a background thread and paints
    them, scaled down, into a VidView overlay placed next to the host view. */
public final class SwVid implements Runnable {
 private final SurfaceHolder holder; private final View host; private final Avc avc;
 private final Fail fail;
 /**
  * gen is bumped by play() and by crash recovery; loop() compares it with its own copy to pick up
  * a new list and clock.
  */
 private volatile Clock clock; private volatile ArrayList frames; private volatile int gen;
 private volatile boolean alive=true, surface=true, relayout; private volatile int sw,sh;
 /**
  * ok turns true after the first decoded picture and stays so; bad counts failures before that and
  * crashes counts consecutive exceptions out of loop().
  */
 private Thread th; private boolean ok; private int bad, crashes;
 private final Object surfaceLock=new Object();
 /**
  * xm, xc and ym map output columns and rows to luma column, chroma column and luma row; ow==0
  * forces layout() on the next render.
  */
 private volatile VidView out; private Bitmap bmp; private int[] xm,xc,ym; private int ow,oh,vw,vh;
 /**
  * ema averages non-key decode time in ms from an initial 30, kms the key-frame time; lvl runs 0
  * to 2; calm counts consecutive fast frames; nf, sk, ns and nd are counters for the periodic log
  * line.
  */
 private float ema=30, kms; private int lvl, calm; private long lastKeyAt, st; private int nf, sk, ns, nd;
 /**
  * pend holds Object[]{pixels, show time} sorted by time, capped at two by loop(); pool keeps
  * spare pixel buffers; shown is the last time painted.
  */
 private final ArrayList pend=new ArrayList(); private final ArrayList pool=new ArrayList(); private int shown=-1;
 /**
  * Set when any entry of the current list has element 7 TRUE; it selects between the two catch-up
  * strategies in loop().
  */
 private boolean tb;
 private volatile Runnable firstCb;
 // Clamp table for the YUV to RGB conversion, indexed with an offset of 256.
 private static final int[] CL=new int[1024];
 static { for(int v=0;v<1024;v++) CL[v]=v<256?0:(v>511?255:v-256); }
 public interface Clock { int ms(); }

 private SwVid(SurfaceHolder h,View v,Avc a,Fail f){holder=h;host=v;avc=a;fail=f;}

 public void play(ArrayList f,Clock c){clock=c;frames=f;gen++;}
 public void surface(boolean v){synchronized(surfaceLock){surface=v;}}
 public void size(int w,int h){sw=w;sh=h;relayout=true;surface=true;}
 /** Adds a VidView right after the host view, filling and centred in the host's parent. */
 private void attachView(){
  if(host==null) return;
  host.post(new Runnable(){public void run(){try{
   if(!alive||!(host.getParent() instanceof ViewGroup)) return;
   ViewGroup root=(ViewGroup)host.getParent();
   VidView view=new VidView(host.getContext());
   // Both sizes -1 mean MATCH_PARENT and gravity 17 is Gravity.CENTER.
   android.widget.FrameLayout.LayoutParams lp=new android.widget.FrameLayout.LayoutParams(-1,-1,17);
   // A RelativeLayout parent centres by rule rather than by gravity.
   android.view.ViewGroup.LayoutParams lp2=lp;
   if(root instanceof android.widget.RelativeLayout){
    android.widget.RelativeLayout.LayoutParams rp=new android.widget.RelativeLayout.LayoutParams(
     android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    // -1 is RelativeLayout.TRUE.
    rp.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT,-1);
    lp2=rp;
   }
   // Inserting at the host's index plus one draws the overlay above the host.
   root.addView(view,root.indexOfChild(host)+1,
    lp2);
   if(host instanceof StretchVideoView) ((StretchVideoView)host).own(true);
   out=view;
  }catch(Throwable t){CrashLog.crumbSafe("view "+t);}}});
 }
 private void detachView(){
  // out is cleared at once, so blit0() stops painting before the posted removal runs.
  final VidView v=out; out=null;
  if(host==null) return;
  host.post(new Runnable(){public void run(){try{
   if(v!=null&&v.getParent() instanceof ViewGroup) ((ViewGroup)v.getParent()).removeView(v);
   if(host instanceof StretchVideoView) ((StretchVideoView)host).own(false);
  }catch(Throwable t){}}});
 }
 private void blit(){synchronized(surfaceLock){if(surface&&alive)blit0();}}
 private void blit0(){
  VidView v=out; if(v!=null&&bmp!=null) v.show(bmp,vw,vh);
 }

 public static synchronized byte[] tables(Context c){
  // Loaded once; a failed load leaves tables null and is retried on the next call.
  if(tables==null) try{
   InputStream is=c.getAssets().open("avc.bin");
   java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
   byte[] b=new byte[4096]; int n;
   while((n=is.read(b))>0) bo.write(b,0,n);
   is.close(); tables=bo.toByteArray();
  }catch(Throwable t){}
  return tables;
 }
 private static byte[] tables;

 /** Returns null when the decoder tables cannot be loaded. */
 public static SwVid create(Context c,SurfaceHolder h,View host,Fail f){
  byte[] b=tables(c); if(b==null)return null;
  // attachView() only posts, so out may still be null for the first pictures and blit0() then
  // paints nothing.
  SwVid v=new SwVid(h,host,new Avc(b),f); v.attachView(); v.th=new Thread(v);v.th.setDaemon(true);v.th.start();return v;
 }

 public static abstract interface Fail{void failed(String msg);}
 public void stop(){
  // Cleared under surfaceLock, so once stop() returns no new paint starts in blit().
  synchronized(surfaceLock){alive=false;}
  frames=null; clock=null;
  detachView();
  try{th.interrupt();}catch(Throwable t){}
 }

 public void run(){
  try{android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);}catch(Throwable t){}
  crashes=0;
  while(alive){
   // loop() returns normally only after alive is false; an exception retries after raising lvl,
   // dropping the bitmap and bumping gen.
   try{ loop(); return; }
   catch(Throwable t){
    // Degrade and retry; give up only if no frame was ever decoded and it keeps crashing.
    if(!ok&&++crashes>20){ giveUp(t+""); return; }
    bmp=null; ow=0; lvl=Math.min(2,lvl+1); apply(); try{System.gc();}catch(Throwable q){} gen++; nap(100);
   }
  }
 }
 private void giveUp(String msg){
  if(!alive) return; alive=false; notice(msg);
 }
 private void notice(String m){
  CrashLog.crumbSafe("sw fail "+m); try{fail.failed(m);}catch(Throwable t){}
 }

 private void loop(){
  int lastGen=-1, lastIdx=-1;
  ArrayList F=null; Clock C=null;
  while(alive){
   if(!surface){ if(pend.size()>0) flush(); nap(250); continue; }

   if(lastGen!=gen){
    lastGen=gen; F=frames; C=clock; lastIdx=-1;
    tb=false; for(int f=0;F!=null&&f<F.size();f++) if(((Object[])F.get(f))[7]==Boolean.TRUE){tb=true;break;}
    // The decoder restarts from a key frame when the list has element 7 entries, nothing has been
    // decoded yet, or no key was decoded since the last reset.
    if(tb||!ok||lastKeyAt==0) {avc.reset(); lastKeyAt=0;}
    flush();
   }
   if(F==null||C==null){ nap(40); continue; }

   int nMs=C.ms(); int nSize=F.size(); long tt=System.currentTimeMillis();
   if(tt-st>15000){st=tt;CrashLog.crumbSafe("sw stat dec "+nd+" shown "+ns+" skip "+sk+" fail "+nf+" ema "+(int)ema+" key "+(int)kms+" lvl "+lvl+" ms "+nMs+" at "+(lastIdx+1)+"/"+nSize+" pend "+pend.size());}
   // A key frame counts as stale after max(8 s, 5*kms), so kms=2000 gives 10 s.
   long keyW=Math.max(8000,(long)(5*kms));
   boolean keyStale=tt-lastKeyAt>=keyW;
   // Lateness limit is 2*kms+8*ema clamped to 1.5 to 3.5 s; kms=200, ema=40 gives 720, raised to
   // 1500.
   int late=Math.max(1500,Math.min(3500,(int)(2*kms+8*ema)));
   if(nMs>=0&&pend.size()>0) showDue(nMs,late);

   // A negative clock value means nothing plays yet, so only wait.
   if(nMs<0||lastIdx+1>=nSize){ nap(pend.size()>0?8:30); continue; }

   Object[] nxt=(Object[])F.get(lastIdx+1); int ny=((Integer)nxt[3]).intValue();
   // Far behind: jump to the first key whose time is at least now plus max(ema,kms), and drop
   // queued pictures.
   if(tb&&nMs-ny>late&&ok){
    int tgt=nMs+(int)Math.max(ema,kms);
    sk++; int i=lastIdx+1; while(i<nSize){Object[] k=(Object[])F.get(i);if(k[2]==Boolean.TRUE&&((Integer)k[3]).intValue()>=tgt)break;i++;}
    flush(); lastKeyAt=0;
    if(i>=nSize){lastIdx=nSize-1;nap(20);}else lastIdx=i-1;
    continue;
   }
   // Behind by more than ema: skip ahead to the first entry that can still decode in time, or to a
   // key once keys are stale.
   if(!tb&&nMs-ny>(int)ema&&ok&&!(nxt[2]==Boolean.TRUE&&keyStale)){
    int ni=lastIdx+1; while(ni<nSize){Object[] g=(Object[])F.get(ni);int pts=((Integer)g[3]).intValue();boolean key=g[2]==Boolean.TRUE;if((key&&keyStale)||pts>=(int)(key?kms:ema)+nMs)break;ni++;}
    if(ni>=nSize){lastIdx=nSize-1;nap(20);}else{sk+=ni-lastIdx-1;lastIdx=ni-1;}
    continue;
   }
   // Without element 7 entries, a key frame is decoded only when the last key is older than keyW.
   if(!tb&&ok&&nxt[2]==Boolean.TRUE&&!keyStale){sk++;lastIdx++;continue;}
   if(ny-nMs>(int)(nxt[2]==Boolean.TRUE?kms:ema)+6){
    // Too early to decode: sleep, but wake in time for the next pending frame
    int sl=Math.min(ny-nMs-(int)(nxt[2]==Boolean.TRUE?kms:ema)-4,40);
    if(pend.size()>0){Object[] t=(Object[])pend.get(0);sl=Math.min(sl,((Integer)t[1]).intValue()-nMs);}
    nap(sl);continue;
   }
   // Non-key entries with element 7 set are dropped when behind by over 40 ms at level 2,
   // otherwise over 2*ema+20, so 80 ms at ema 30.
   boolean dr=ok&&nMs-ny>(lvl>=2?40:(int)(2*ema)+20)&&!(nxt[2]==Boolean.TRUE)&&nxt[7]==Boolean.TRUE;
   byte[] g=dr?null:Units.get(nxt);
   if(g==null){lastIdx++;continue;}
   long dt=System.currentTimeMillis(); Avc.Pic p; try{
    p=avc.decode(g,0,g.length);
   }catch(OutOfMemoryError oom){
    p=null; bmp=null; lvl=2; apply(); try{System.gc();}catch(Throwable q){} flush();
   }
   int ms=(int)(System.currentTimeMillis()-dt); lastIdx++;
   // A null picture with no error flag means the unit produced no output; move on.
   if(p==null&&!avc.damaged&&!avc.orphan) continue;
   if(p==null||(avc.damaged&&!(nxt[2]==Boolean.TRUE))){
    nf++; if(nf<=8||nf%25==0) CrashLog.crumbSafe("sw fail "+nf+" key "+(nxt[2]==Boolean.TRUE)+" orphan "+avc.orphan+" "+(avc.damaged?avc.lastError:"")+" nals "+nals(g));
    // Only the fifth failure before any picture notifies fail, so it fires once.
    if(!ok&&++bad==5) notice(avc.lastError);
    // After a failure, decoding restarts at the next key frame.
    avc.reset(); lastKeyAt=0; flush(); lastIdx=nextKey(F,lastIdx)-1;
    continue;
   }
   if(avc.damaged){nf++; if(nf<=8||nf%25==0) CrashLog.crumbSafe("sw damaged key "+avc.lastError+" nals "+nals(g));}
   if(!ok){CrashLog.crumbSafe("sw first frame "+avc.width()+"x"+avc.height());Runnable z=firstCb;firstCb=null;if(z!=null)z.run();}
   ok=true; crashes=0; nd++;
   // Key time is averaged half and half, the other with weight 0.2: ema 30 and 50 ms give 34.
   if(nxt[2]==Boolean.TRUE){lastKeyAt=System.currentTimeMillis();kms=kms==0?ms:kms*0.5f+ms*0.5f;}
   else ema=ema*0.8f+ms*0.2f;
   adapt();
   int[] px=safeRender(p);
   if(px!=null){
    // With two queued, the earliest is dropped to make room.
    if(pend.size()>=2)pend.remove(0);
    int b=((Integer)nxt[1]).intValue(); int ii=pend.size();
    while(ii>0&&((Integer)((Object[])pend.get(ii-1))[1]).intValue()>b)ii--;
    pend.add(ii,new Object[]{px,new Integer(b)});
    showDue(C.ms(),late);
   }
   nap(1);
  }
 }

 private void adapt(){
  float cur=Math.max(ema,kms/3);
  // Level rises when the slower of ema and kms/3 exceeds 34 ms, and falls only after 61 frames in
  // a row under 12 ms.
  if(cur>34&&lvl<2){lvl++;apply();calm=0;}
  else if(!(cur>=12)&&lvl>0){if(++calm>60){lvl--;apply();calm=0;}}
  else calm=0;
 }
 /**
  * Level 0 keeps deblocking, level 2 uses fast motion compensation; ow=0 rebuilds the maps for the
  * new level's width.
  */
 private void apply(){avc.deblock=lvl<1;avc.fastMc=lvl>=2;ow=0;}

 private static void nap(int ms){try{Thread.sleep(ms<1?1:ms);}catch(InterruptedException q){}}

 private void flush(){shown=-1;pend.clear();pool.clear();}

 /**
  * Scales the picture into an ARGB buffer by nearest neighbour. Column and row
  * maps are rebuilt in layout() whenever the output size changes.
  */
 private int[] render(Avc.Pic f){
  // Maps are rebuilt when forced, when the size changed, or when the decoded width differs.
  if(ow==0||relayout||vw!=avc.width()){
   relayout=false; layout();flush(); if(ow==0) return null;
  }
  int[] px; if(pool.size()>0) px=(int[])pool.remove(pool.size()-1); else px=new int[ow*oh];

  byte[] y=f.y, cb=f.u, cr=f.v; int sl=avc.lumaStride(),sb=avc.lumaOffset(),sc=avc.chromaStride(),cb0=avc.chromaOffset();
  int[] CLc=CL,xm=this.xm,xcc=this.xc; int z=0,LW=vw,off=ow;
  // 640 source to 320 output gives 1280>960, so blocks are averaged.
  boolean sx=LW*2>off*3; // average a 2x2 luma block when downscaling by more than 1.5x
  for(int row=0;row<oh;row++){
   int yy=ym[row],yr=sb+yy*sl, cy=yy>>1,cr0=cb0+cy*sc;
   for(int x=0;x<off;x++){
    int Y=sx?((y[xm[x]+yr]&255)+(y[xm[x]+yr+1]&255)+(y[xm[x]+yr+sl]&255)+(y[xm[x]+yr+sl+1]&255)>>2):(y[xm[x]+yr]&255);
    // BT.601 limited-range conversion in 8-bit fixed point; a is blue, b green and c red in the
    // packed ARGB.
    Y=(Y-16)*298+128;
    int U=(cb[xcc[x]+cr0]&255)-128,V=(cr[xcc[x]+cr0]&255)-128,
      a=CLc[(Y+541*U>>8)+256],
      b=CLc[(Y-55*U-136*V>>8)+256],
      c=CLc[(Y+459*V>>8)+256];
    px[z++]=c<<16|b<<8|a|0xff000000;
   }
  }
  return px;
 }
 private int[] safeRender(Avc.Pic p){ try{return render(p);}catch(OutOfMemoryError oom){ow=0;flush();try{System.gc();}catch(Throwable q){}return null;} }

 private void showDue(int ms,int late){
  Object[] l=null;
  // Walks newest to oldest, keeps the latest due entry, removes every due entry and pools one
  // skipped buffer.
  for(int i=pend.size()-1;i>=0;i--){Object[] q=(Object[])pend.get(i);int pts=((Integer)q[1]).intValue();if(pts>ms+4){continue;}if(l==null)l=q;pend.remove(i);if(q!=l&&pool.size()<1)pool.add(q[0]);}
  if(l==null) return;
  int[] px=(int[])l[0]; int pts=((Integer)l[1]).intValue();
  /** forward only; a late earlier frame must not wiggle the picture */
  if(pts>=shown&&px.length==ow*oh&&bmp!=null){shown=pts;ns++;bmp.setPixels(px,0,ow,0,0,ow,oh);if(surface) blit();}
  // The painted buffer goes back to the pool, since setPixels has already copied it.
  if(pool.size()<1) pool.add(px);
 }

 /** Describe an access unit without decoding it: NAL type and length of each unit. */
 private static String nals(byte[] g){
  StringBuffer sb=new StringBuffer(); int n=0,st=-1,t=0;
  // Finds three-byte start codes; the low five bits of the next byte are the NAL unit type.
  for(int i=0;i+3<g.length;i++) if(g[i]==0&&g[i+1]==0&&g[i+2]==1){
   // Only the first eight units are listed; the last is always appended with the total count.
   if(st>=0&&++n<=8) sb.append(t).append(':').append(i-st).append(' ');
   st=i+3; t=g[i+3]&31; i+=2;
  }
  if(st>=0) sb.append(t).append(':').append(g.length-st).append(" of ").append(n+1).append(" len ").append(g.length);
  return sb.toString();
 }
 /**
  * Returns the list size when no later key exists.
  */
 private static int nextKey(ArrayList f,int after){for(int i=after+1;i<f.size();i++)if(((Object[])f.get(i))[2]==Boolean.TRUE)return i;return f.size();}

 private void layout(){
  vw=avc.width();vh=avc.height();
  VidView o=out;
  int cw=o!=null?o.getWidth():0;
  // Width follows the view when it is narrower than the video, capped at 320.
  int w=Math.min(cw<=0||cw>=vw?vw:cw,320);
  // A 640 source is limited to 320 at level 1 and 160 at level 2.
  if(lvl>=2&&w>vw/4)w=vw/4;else if(lvl>=1&&w>vw/2)w=vw/2;
  // Width is made even and at least 32; 640x360 at width 320 gives 180+1, rounded down to 180.
  w=(w+1)&~1; if(w<32)w=32; int h=vh*w/vw+1&~1;
  if(bmp==null||bmp.getWidth()!=w||bmp.getHeight()!=h){
   // Three attempts; if all fail, ow stays 0 and render() returns null.
   Bitmap b=null; for(int k=0;b==null&&k<3;k++) try{b=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);}catch(OutOfMemoryError oom){try{System.gc();}catch(Throwable q){}nap(150);} if(b==null) return;
   ow=0;Bitmap old=bmp;bmp=b;try{old.recycle();}catch(Throwable q){}
  }
  xm=new int[w]; xc=new int[w]; ym=new int[h];
  // Chroma column is half the cropped luma column, as chroma has half the width.
  for(int i=0;i<w;i++){xm[i]=vw*i/w;xc[i]=avc.cropL+xm[i]>>1;xm[i]+=avc.cropL;}
  for(int i=0;i<h;i++)ym[i]=avc.cropT+vh*i/h;
  ow=w;oh=h;
 }
}
