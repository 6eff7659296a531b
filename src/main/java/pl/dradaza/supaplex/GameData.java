/*
 * Validates, imports and installs a fixed set of game data files into a data folder. Archive
 * entries are filtered by target, which maps an entry path to a flat upper-case name or an audio/
 * path, and copy writes each kept entry with a per-file size cap while zip enforces whole-archive
 * caps. install checks the staged folder with missing, removes the marker, copies every staged
 * file across through temporary files and writes the marker last, so ready stays false after an
 * interrupted install.
 */
package pl.dradaza.supaplex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameData {
  /**
   * Maps each required file name to its exact expected byte size; insertion order fixes the order
   * in which missing lists names.
   */
  static final Map<String, Integer> REQUIRED = new LinkedHashMap<>();
  static final String MARKER = "user-data-v1";
  static {
    String[] n={"BACK.DAT","CHARS6.DAT","CHARS8.DAT","CONTROLS.DAT","FIXED.DAT","GFX.DAT","MENU.DAT","MOVING.DAT","PALETTES.DAT","PANEL.DAT","TITLE.DAT","TITLE1.DAT","TITLE2.DAT","LEVEL.LST","LEVELS.DAT"};
    // Sizes pair with names by index, so both arrays must keep the same length and order.
    int[] s={32000,512,512,32000,5120,32000,32000,73920,256,3840,32000,32000,32000,3108,170496};
    for (int i=0;i<n.length;i++) REQUIRED.put(n[i],s[i]);
  }
  static boolean ready(File d) { return new File(d,MARKER).isFile() && missing(d).isEmpty(); }
  /**
   * Returns the failing names joined by ", ", or an empty string when all pass; an absent file has
   * length 0 and is reported. E.g. MOVING.DAT passes at 73920 or 73921 bytes and fails at 73922.
   */
  static String missing(File d) {
    ArrayList<String> m=new ArrayList<>();
    for (Map.Entry<String,Integer> e:REQUIRED.entrySet()) {
      // A file may be exactly the expected size or one byte larger.
      long len=new File(d,e.getKey()).length();
      if (len<e.getValue() || len>e.getValue()+1) m.add(e.getKey());
    }
    StringBuilder out=new StringBuilder();
    for (String s:m) { if (out.length()>0) out.append(", "); out.append(s); }
    return out.toString();
  }
  /**
   * Returns the name to store the entry under, or null to skip it. Backslashes are turned into
   * slashes first so Windows-style paths split the same way, and any ".." segment rejects the
   * entry. E.g. "Sounds\\Audio\\boom.wav" gives "audio/boom.wav", and "data/levels.d01" gives
   * "LEVELS.D01".
   */
  static String target(String raw) {
    String path=raw.replace('\\','/');
    String[] p=path.split("/");
    for (String s:p) if (s.equals("..")) return null;
    // A path made only of slashes splits into no parts.
    if (p.length==0) return null;
    String name=p[p.length-1].toUpperCase(Locale.ROOT);
    if (REQUIRED.containsKey(name)) return name;
    if (name.matches("DEMO[0-9]\\.BIN") || name.matches("LEVEL\\.L[0-9]{2}") || name.matches("LEVELS\\.D[0-9]{2}")) return name;
    if (p.length>1 && p[p.length-2].equalsIgnoreCase("audio") && name.matches("[A-Z0-9_-]+\\.(WAV|XM)")) return "audio/"+name.toLowerCase(Locale.ROOT);
    return null;
  }
  static void copy(InputStream in,File dir,String name) throws IOException {
    // Two entries mapping to one name, such as "a/GFX.DAT" and "b/gfx.dat", make the import fail
    // here.
    File out=new File(dir,name); if (out.exists()) throw new IOException("Duplicate resource: "+name);
    // Needed for names under audio/, whose folder may not exist yet.
    File p=out.getParentFile(); if (!p.isDirectory() && !p.mkdirs()) throw new IOException("Cannot create import folder");
    // Bytes are counted before each write, so a file past 8 MiB (8,388,608 bytes) is stopped at
    // that chunk.
    long n=0; try (OutputStream o=new FileOutputStream(out)) { byte[] b=new byte[16384]; int r; while ((r=in.read(b))!=-1) { n+=r; if (n>8_388_608) throw new IOException("Resource too large: "+name); o.write(b,0,r); } }
  }
  /**
   * Caps the archive at 4096 entries and 32 MiB of uncompressed bytes, counting both skipped and
   * kept entries.
   */
  static void zip(InputStream raw,File dir) throws IOException {
    long n=0; int count=0;
    try (ZipInputStream z=new ZipInputStream(raw)) {
      ZipEntry e;
      while ((e=z.getNextEntry())!=null) {
        // The counter rises before the test, so the 4097th entry fails.
        if (++count>4096) throw new IOException("Too many archive entries");
        String name=target(e.getName());
        // Unwanted entries are still read through so their size counts toward the archive limit.
        if (name==null || e.isDirectory()) { byte[] b=new byte[16384]; int r; while ((r=z.read(b))!=-1) { n+=r; if (n>33554432) throw new IOException("Archive too large"); } }
        else { copy(z,dir,name); n+=new File(dir,name).length(); }
        // For kept entries the total grows by the written file's length, so it is checked again
        // here before moving to the next entry.
        if (n>33554432) throw new IOException("Archive too large"); z.closeEntry();
      }
    }
  }
  /**
   * Validation comes first so an incomplete staging folder changes nothing in target; the marker
   * is deleted before copying and written and synced only after every file is in place.
   */
  static void install(File staged,File target) throws IOException {
    String m=missing(staged); if (!m.isEmpty()) throw new IOException("Missing or invalid: "+m);
    new File(target,MARKER).delete(); installFiles(staged,target);
    try (FileOutputStream o=new FileOutputStream(new File(target,MARKER))) { o.write(1); o.getFD().sync(); }
  }
  /**
   * Recurses into subfolders, mirroring the staged layout under target.
   */
  private static void installFiles(File d,File target) throws IOException {
    if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create data folder");
    File[] files=d.listFiles();
    if (files==null) throw new IOException("Cannot read import folder");
    for (File f:files) {
      File out=new File(target,f.getName());
      if (f.isDirectory()) installFiles(f,out);
      else {
        // Each file is written and synced under a ".import" name, then renamed, so out is replaced
        // only by a complete copy.
        File temporary=new File(target,f.getName()+".import");
        try (InputStream source=new FileInputStream(f); FileOutputStream destination=new FileOutputStream(temporary)) {
          byte[] b=new byte[16384]; int n; while ((n=source.read(b))!=-1) destination.write(b,0,n); destination.getFD().sync();
        }
        if (!temporary.renameTo(out)) throw new IOException("Cannot install: "+f.getName());
      }
    }
  }
  /**
   * Deletes depth-first so folders are empty before their own delete; a path that does not exist
   * is left alone.
   */
  static void clear(File d) throws IOException {
    if (d.isDirectory()) { File[] files=d.listFiles(); if (files==null) throw new IOException("Cannot clean import folder"); for (File f:files) clear(f); }
    if (d.exists() && !d.delete()) throw new IOException("Cannot clean import file");
  }
}
