/*
 * Synthesizes short 16-bit mono PCM WAV sound effects and writes any missing ones into the data
 * folder's audio subfolder. wave renders one effect by index, using EFFECTS and LENGTH in
 * parallel, and ensure stores that one clip under every suffix name, generating it at most once
 * per effect.
 */
package pl.dradaza.supaplex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class GeneratedAudio {
  static final int RATE=22050;
  static final String[] EFFECTS={"explosion","infotron","push","fall","bug","base","exit"};
  static final String[] SUFFIXES={"beep","sample","adlib","blaster","roland"};
  /**
   * Seconds per effect, by EFFECTS index; explosion at 0.32 s is about 7056 samples.
   */
  private static final double[] LENGTH={0.32,0.14,0.12,0.16,0.18,0.07,0.38};
  static byte[] wave(int effect) {
    int n=(int)(LENGTH[effect]*RATE), bytes=n*2; byte[] b=new byte[bytes+44];
    String head="RIFF"; for (int i=0;i<4;i++) b[i]=(byte)head.charAt(i);
    // Header fields: RIFF size 36 plus data, PCM format 1, one channel, RATE, byte rate RATE*2,
    // block align 2, 16 bits.
    le(b,4,36+bytes,4); b[8]='W';b[9]='A';b[10]='V';b[11]='E';b[12]='f';b[13]='m';b[14]='t';b[15]=' ';le(b,16,16,4);le(b,20,1,2);le(b,22,1,2);le(b,24,RATE,4);le(b,28,RATE*2,4);le(b,32,2,2);le(b,34,16,2);b[36]='d';b[37]='a';b[38]='t';b[39]='a';le(b,40,bytes,4);
    // The fixed seed makes every call produce identical samples for an effect.
    double phase=0; int noise=6377129;
    for (int i=0;i<n;i++) {
      // p runs from 0 at the first sample to 1 at the last.
      double t=i/(double)RATE, p=i/(double)(n-1);
      // Linear congruential generator for white noise in [-1, 1].
      noise=1664525*noise+1013904223; double white=((noise>>>8)/8388607.5)-1.0;
      // E.g. explosion sweeps from 105 down to 40 Hz; exit steps through 520, 650 and 870 Hz in
      // thirds of the clip.
      double hz=switch(effect) { case 0->105-65*p; case 1->p<.45?760:1140; case 2->160-65*p; case 3->500-340*p; case 4->430+180*Math.sin(95*t); case 5->690-230*p; default->p<.33?520:p<.66?650:870; };
      // Phase is accumulated rather than computed from t, so frequency changes do not make the
      // waveform jump; explosion is mostly noise, push and base a quarter noise.
      phase+=2*Math.PI*hz/RATE; double tone=Math.sin(phase)*.8+.2*Math.sin(phase*2); if (effect==0) tone=tone*.3+white*.7; if (effect==2||effect==5) tone=tone*.75+white*.25;
      // 4 ms attack ramp, then a power decay to zero; the peak of 10500 stays inside the 16-bit
      // range.
      double env=Math.min(1,t/.004)*Math.pow(1-p,effect==6?.8:1.7); le(b,44+i*2,(int)(tone*env*10500),2);
    }
    return b;
  }
  /**
   * Writes the low n bytes of value, least significant first.
   */
  private static void le(byte[] b,int at,int value,int n) { for(int i=0;i<n;i++) b[at+i]=(byte)(value>>>(i*8)); }
  /**
   * Existing files are kept; new ones go through a ".generated" temporary file and a rename.
   */
  static void ensure(File data) throws IOException {
    File dir=new File(data,"audio"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create audio folder");
    for (int i=0;i<EFFECTS.length;i++) { byte[] wav=null; for (String suffix:SUFFIXES) {
      File out=new File(dir,EFFECTS[i]+"-"+suffix+".wav"); if (out.exists()) continue; if (wav==null) wav=wave(i);
      File temporary=new File(dir,out.getName()+".generated"); try (FileOutputStream o=new FileOutputStream(temporary)) { o.write(wav); o.getFD().sync(); }
      if (!temporary.renameTo(out)) throw new IOException("Cannot install generated effect");
    } }
  }
}
