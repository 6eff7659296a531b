/*
 * Renders five 64-beat instrumental tracks as 16-bit mono WAV files at GeneratedAudio's rate and
 * writes any missing ones to the audio folder. wave picks tempo, bass roots and lead patterns by
 * track index, then mixes per sample an FM lead, FM bass, arpeggio, kick, snare and hi-hat. File
 * names include REVISION, so a new revision value produces fresh files instead of reusing the old
 * ones.
 */
package pl.dradaza.supaplex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class GeneratedMusic {
  static final String REVISION="fm2";
  static final String[] TITLES={"Circuit Garden","Crystal Steps","Clockwork Rush","Neon Maze","Quiet Terminal"};
  /**
   * Indexed like TITLES; 112 BPM makes 64 beats last about 34.3 s.
   */
  static final int[] BPM={112,104,132,120,96};
  /**
   * MIDI note numbers of the bass root for each bar, cycling every eight bars.
   */
  private static final int[][] ROOTS={{45,41,48,43,45,38,41,40},{38,46,41,43,38,41,43,45},{40,43,38,45,40,36,38,47},{36,44,39,46,36,41,44,43},{43,39,46,41,43,36,39,38}};
  /**
   * Per track, four bar patterns of eight eighth-note steps; -1 is a rest.
   */
  private static final int[][][] LEADS={
    {{76,79,81,83,79,76,74,76},{72,76,77,81,79,77,76,-1},{79,76,72,74,76,79,84,83},{74,79,81,79,77,74,71,-1}},
    {{74,-1,77,76,74,69,72,-1},{77,81,79,-1,77,74,72,69},{72,-1,76,77,79,-1,76,72},{79,77,74,72,69,72,74,-1}},
    {{76,79,83,79,78,76,74,71},{79,83,86,83,81,79,78,-1},{74,78,81,78,76,74,69,71},{81,84,83,81,79,76,78,-1}},
    {{72,75,-1,79,82,79,75,74},{80,79,75,72,75,-1,79,80},{75,79,82,-1,79,77,75,72},{77,82,80,77,74,77,79,-1}},
    {{79,-1,82,-1,81,79,77,-1},{75,79,-1,82,79,-1,77,75},{82,-1,86,84,82,-1,81,79},{77,81,84,-1,81,77,74,-1}}};
  private static void le(byte[] b,int at,int value,int n){for(int i=0;i<n;i++)b[at+i]=(byte)(value>>>(i*8));}
  private static void tag(byte[] b,int at,String s){for(int i=0;i<s.length();i++)b[at+i]=(byte)s.charAt(i);}
  /**
   * Equal temperament with note 69 at 440 Hz, so 81 gives 880 Hz.
   */
  private static double hz(int note){return 440*Math.pow(2,(note-69)/12.0);}
  /**
   * 5 ms attack, then a 35 ms fade ending at length; zero beyond it.
   */
  private static double envelope(double local,double length){return Math.min(1,local/.005)*Math.min(1,Math.max(0,(length-local)/.035));}
  static byte[] wave(int kind){
    // 64 beats are 16 bars of four.
    int rate=GeneratedAudio.RATE; double beat=60.0/BPM[kind], length=64*beat; int n=(int)Math.round(rate*length), bytes=n*2; byte[] wav=new byte[bytes+44];
    tag(wav,0,"RIFF");le(wav,4,36+bytes,4);tag(wav,8,"WAVE");tag(wav,12,"fmt ");le(wav,16,16,4);le(wav,20,1,2);le(wav,22,1,2);le(wav,24,rate,4);le(wav,28,rate*2,4);le(wav,32,2,2);le(wav,34,16,2);tag(wav,36,"data");le(wav,40,bytes,4);
    // Arpeggio steps use a minor third for tracks 1 and 4 and a fifth otherwise; the noise seed
    // differs per track.
    double[] noteHz=new double[128]; for(int i=0;i<128;i++)noteHz[i]=hz(i); int r=1799715+kind*7919; int[] arp={0,kind==1||kind==4?3:7,12,7};
    for(int i=0;i<n;i++){
      // bar is clamped at 15 so rounding at the final sample cannot index past the song. E.g. at
      // 112 BPM, t=5 s is beat 9.33: bar 2, step 2, sixteenth 1, beatInBar 1.
      double t=i/(double)rate,beats=t/beat; int bar=Math.min(15,(int)(beats/4)),step=(int)(beats*2)%8,sixteenth=(int)(beats*4)%4,beatInBar=(int)beats%4;
      // local is the time since the current eighth began, restarting each note's envelope.
      int root=ROOTS[kind][bar%8],lead=LEADS[kind][bar%4][step]; double leadWave=0,sub=0,arpWave=0,kick=0,snare=0,hat=0,local=t%(beat/2);
      // FM lead voice; the melody is raised an octave in the second half.
      if(lead>=0){int note=lead+(bar>=8&&bar%4==2?12:0);double fr=noteHz[note],modAmt=1.65+.12*kind;double v=Math.sin(2*Math.PI*fr*local+(modAmt*Math.exp(-14*local)+.35)*Math.sin(2*Math.PI*fr*(kind==2?1:2)*local));leadWave=.15*(.88*v+.12*Math.sin(2*Math.PI*fr*local))*envelope(local,beat*.43);}        
      // The bass plays the root on each eighth and a fifth above on step 7; its modulation index
      // decays from 2.55 toward 1.15.
      local=t%(beat/2);sub=.25*(.8*Math.sin(2*Math.PI*noteHz[root+(step==7?7:0)]*local+(1.4*Math.exp(-24*local)+1.15)*Math.sin(2*Math.PI*noteHz[root+(step==7?7:0)]*2*local))+.2*Math.sin(2*Math.PI*noteHz[root+(step==7?7:0)]*local))*envelope(local,beat*.43);
      // Two octaves above the root, cycling root, third or fifth, octave, fifth on sixteenths.
      local=t%(beat/4);arpWave=(kind==4?.065:.045)*Math.sin(2*Math.PI*noteHz[root+24+arp[sixteenth]]*local+.55*Math.sin(4*Math.PI*noteHz[root+24+arp[sixteenth]]*local))*envelope(local,beat*.2);
      // local now measures from the start of the beat for the drums.
      r=r*1664525+1013904223;double noise=((r>>>8)/8388607.5)-1;local=t%beat;
      // Kick on beats 0 and 2; the phase formula makes pitch fall from about 169 Hz to 51 Hz.
      if(beatInBar%2==0){double pitch=51*local+3.1*(1-Math.exp(-38*local));kick=.22*Math.sin(2*Math.PI*pitch)*Math.exp(-21*local);} 
      if(beatInBar%2==1){snare=.1*(.7*noise+.3*Math.sin(2*Math.PI*185*local))*Math.exp(-27*local);} 
      // Hi-hat restarts on every eighth.
      local=t%(beat/2);hat=.023*(.8*Math.sin(2*Math.PI*4800*local+Math.sin(2*Math.PI*6900*local)*1.8)+.2*noise)*Math.exp(-95*local);
      // Track 4 gets softer drums; track 2 adds a low thump on off-beat eighths.
      if(kind==4){kick*=.5;snare*=.45;hat*=.6;} if(kind==2&&step%2==1)kick+=.05*Math.sin(2*Math.PI*65*local)*Math.exp(-35*local);
      // Short fade at both ends avoids clicks.
      double edge=Math.min(1,Math.min(t/.006,(n-1-i)/(rate*.006)));double v=Math.max(-.65,Math.min(.65,(leadWave+sub+arpWave+kick+snare+hat)*edge*.85));
      // v is clamped to ±0.65, so samples peak at 19500, inside 16-bit range.
      le(wav,44+i*2,(int)(v*30000),2);
    }
    return wav;
  }
  static void ensure(File data)throws IOException{
    File dir=new File(data,"audio");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("Cannot create audio folder");
    // Existing tracks are kept; new ones are written to a temporary file, synced and renamed into
    // place.
    for(int i=0;i<TITLES.length;i++){File out=new File(dir,"generated-music-"+REVISION+"-"+i+".wav");if(out.isFile())continue;File tmp=new File(dir,out.getName()+".generated");try(FileOutputStream o=new FileOutputStream(tmp)){o.write(wave(i));o.getFD().sync();}if(!tmp.renameTo(out))throw new IOException("Cannot install generated music");}
  }
}
