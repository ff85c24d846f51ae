/*
 * Converts an array of recognized line records (zzl) into an ML Kit Text. buildResult buckets the
 * lines by zzj and then zzk, turns each bucket into Text.Line elements through zzbu.zza with a zzh
 * wrapping the matrix, derives the block's outline, and joins texts with newlines at block and
 * page level. dominantLanguage supplies each block's language from the languages of its lines.
 */
package ocr;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.internal.mlkit_vision_text_common.zzbh;
import com.google.android.gms.internal.mlkit_vision_text_common.zzbk;
import com.google.android.gms.internal.mlkit_vision_text_common.zzbu;
import com.google.android.gms.internal.mlkit_vision_text_common.zzf;
import com.google.android.gms.internal.mlkit_vision_text_common.zzl;
import com.google.android.gms.internal.mlkit_vision_text_common.zzv;
import com.google.android.gms.internal.mlkit_vision_text_common.zzy;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.internal.zzh;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class TextResults {
  /**
   * Shared joiner for both the block text and the page text.
   */
  static final zzv LINE_SEPARATOR = zzv.zza("\n");
  private static final Comparator FREQUENCY_ORDER = new com.google.mlkit.vision.text.internal.zzf();

  // Groups the recognized lines by block and builds one text block per group, with the
  // block's corner points computed in the rotated frame of the block's first line.
  static Text buildResult(zzl[] components, Matrix matrix) {
    SparseArray blocks = new SparseArray();
    for (zzl component : components) {
      // A bucket is created the first time its zzj appears, so every bucket holds at least one
      // line and line.get(0) below cannot fail.
      SparseArray lines = (SparseArray) blocks.get(component.zzj);
      if (lines == null) {
        lines = new SparseArray();
        blocks.append(component.zzj, lines);
      }
      // SparseArray keeps keys sorted, so blocks come out in ascending zzj and lines in ascending
      // zzk; a repeated (zzj, zzk) pair replaces the earlier line.
      lines.append(component.zzk, component);
    }
    zzbh textBlocks = new zzbh();
    for (int i = 0; i < blocks.size(); i++) {
      SparseArray lines = (SparseArray) blocks.valueAt(i);
      zzbh linesBuilder = new zzbh();
      for (int j = 0; j < lines.size(); j++) {
        linesBuilder.zza((zzl) lines.valueAt(j));
      }
      zzbk line = linesBuilder.zzb();
      List elements = zzbu.zza(line, new zzh(matrix));
      // The first line's box sets the block's frame: origin (zza, zzb) and angle zze in degrees.
      zzf rect = ((zzl) line.get(0)).zzb;
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      for (Iterator it = line.listIterator(0); it.hasNext(); ) {
        zzf lineRect = ((zzl) it.next()).zzb;
        // Each top-left is moved relative to that origin and rotated by minus the angle, then
        // width zzc and height zzd are laid out axis-aligned in that frame. With angle 0, origin
        // (10,20) and a line at (15,40) sized 50 by 10, the corners are (5,20), (55,20), (55,30),
        // (5,30).
        int px = -rect.zza;
        int py = -rect.zzb;
        double sin = Math.sin(Math.toRadians((double) rect.zze));
        double cos = Math.cos(Math.toRadians((double) rect.zze));
        Point[] points = new Point[4];
        Point point = new Point(lineRect.zza, lineRect.zzb);
        points[0] = point;
        point.offset(px, py);
        Point first = points[0];
        int x = first.x;
        int y = first.y;
        px = (int) ((((double) x) * cos) + (((double) y) * sin));
        first.x = px;
        py = (int) (((((double) (-x)) * sin) + (((double) y) * cos)));
        first.y = py;
        points[1] = new Point(lineRect.zzc + px, py);
        points[2] = new Point(lineRect.zzc + px, lineRect.zzd + py);
        points[3] = new Point(px, lineRect.zzd + py);
        for (int k = 0; k < 4; k++) {
          Point corner = points[k];
          minX = Math.min(minX, corner.x);
          maxX = Math.max(maxX, corner.x);
          minY = Math.min(minY, corner.y);
          maxY = Math.max(maxY, corner.y);
        }
      }
      int originX = rect.zza;
      int originY = rect.zzb;
      double sin2 = Math.sin(Math.toRadians((double) rect.zze));
      double cos2 = Math.cos(Math.toRadians((double) rect.zze));
      // The min/max box is axis-aligned in the block frame; its corners run top-left, top-right,
      // bottom-right, bottom-left.
      Point[] corners = new Point[]{new Point(minX, minY), new Point(maxX, minY), new Point(maxX, maxY), new Point(minX, maxY)};
      for (int k = 0; k < 4; k++) {
        Point corner = corners[k];
        int x = corner.x;
        int y = corner.y;
        // Rotating by plus the angle and adding the origin maps back to image coordinates; at 90
        // degrees local (10,0) becomes (0,10) before the offset. The int casts truncate toward
        // zero.
        corner.x = (int) ((((double) x) * cos2) - (((double) y) * sin2));
        corner.y = (int) (((((double) x) * sin2) + (((double) y) * cos2)));
        corner.offset(originX, originY);
      }
      List cornerList = Arrays.asList(corners);
      textBlocks.zza(new Text.TextBlock(LINE_SEPARATOR.zzb(zzbu.zza(elements, given0 -> ((Text.Line) given0).getText())), com.google.mlkit.vision.text.internal.zza.zza(cornerList), cornerList, dominantLanguage(elements), matrix, elements));
    }
    zzbk blockList = textBlocks.zzb();
    return new Text(LINE_SEPARATOR.zzb(zzbu.zza(blockList, given0 -> ((Text.TextBlock) given0).getText())), blockList);
  }

  private static String dominantLanguage(List list) {
    HashMap hashMap = new HashMap();
    Iterator it = list.iterator();
    while (it.hasNext()) {
      String language = ((Text.Line) it.next()).getRecognizedLanguage();
      hashMap.put(language, Integer.valueOf(hashMap.containsKey(language) ? ((Integer) hashMap.get(language)).intValue() + 1 : 1));
    }
    Set entrySet = hashMap.entrySet();
    if (!entrySet.isEmpty()) {
      // Collections.max returns the entry FREQUENCY_ORDER ranks highest; among equal-ranked
      // entries the first met in HashMap iteration order wins.
      String str = (String) ((Map.Entry) Collections.max(entrySet, FREQUENCY_ORDER)).getKey();
      if (!zzy.zzb(str)) {
        return str;
      }
    }
    // The BCP 47 code for an undetermined language, returned for an empty list or when zzy.zzb is
    // true for the winner.
    return "und";
  }
}
