/*
 * Loads the character dictionary into memory and answers per-character questions that depend on
 * script mode. loadCharEntries makes sure the data file exists under the base path, copying a
 * bundled asset there first if needed. It then reads the file as UTF-8 and turns each line into
 * one CharEntry: seventeen tab-terminated fields followed by space-separated numeric codes. The
 * instance methods read the deck database's simplified or traditional setting through the shared
 * AppContext singleton on every call, so their answers follow the current mode rather than the
 * mode at load time.
 */
package app.dictionary;

import android.util.Log;

import app.settings.AppContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CharEntry
{
  /**
   * Shared by all entries and by the static loader; it supplies settings, file helpers and alerts.
   */
  private static AppContext context = AppContext.getInstance();
  public int entryId;
  public String character, variantCharacter;
  public String[] readings, readingsVariantP, readingsVariantO;
  public String category, note;
  public String searchText;
  public short rankSimp, rankTrad, rankSimpAlt, rankTradAlt, strokeCount, strokeOrder, difficulty;
  public String radical, usage;
  /**
   * Holds boxed Short values from the last column and stays null when that column is empty.
   */
  public ArrayList codes;
  public short weightSimp, weightTrad;

  public static void loadCharEntries(ArrayList charEntries)
  {
    // Clearing first means a reload replaces the list's contents rather than appending to them.
    charEntries.clear();
    long t1 = System.currentTimeMillis();
    Log.v("ept", "loading char file");
    String fileName = context.settings.getBasePath() + "Dict/AiChar.txt";
    String error;
    if (!context.helper.fileExists(fileName))
    {
      context.helper.makeDirectories(context.settings.getBasePath() + "Dict/");
      error = context.helper.copyFileOrAsset("Chinese/AiChar.txt", fileName, true);
      // A failed copy only raises an alert; loading still goes on and reads whatever the file path
      // yields.
      if (error != null)
        context.helper.showAlert(null, "Dictionary file could not be copied:\n" + error, 1, null);
    }
    byte[] buffer = context.helper.readFileBytes(fileName);
    ByteArrayInputStream stream;
    BufferedReader reader = null;
    String line;
    CharEntry entry;
    String s1;
    String[] list;
    short value;
    int p1, p2, counter, fc;
    try
    {
      stream = new ByteArrayInputStream(buffer);
      reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      // Entry ids are expected to run 1, 2, 3 in line order, and counter tracks the id the current
      // line should carry.
      counter = 1;
      while ((line = reader.readLine())!=null)
      {
        entry = new CharEntry();
        p1 = 0; fc = 0;
        do
        {
          // Each pass takes the text before the next tab as field number fc. If fewer than 17 tabs
          // remain, the loop stops early and the later fields keep their defaults.
          p2 = line.indexOf("\t",p1);
          if (p2==-1) break;
          String field = line.substring(p1,p2);
          if (fc==0)
          {
            entry.entryId = context.helper.parseIntSafe(field);
            // A mismatch only shows an alert for that line; the entry is still built and added.
            if (entry.entryId != counter) context.helper.showAlert(null, "Char dictionary: entryId != counter", 1, null);
          }
          else if (fc==1) entry.character = field;
          else if (fc==2) entry.variantCharacter = field;
          else if (fc==3)
          {
            // A limit of -1 keeps trailing empty strings, so "a b " splits into three items, the
            // last one empty.
            if (field.length()!=0) entry.readings = field.split(" ",-1);
          }
          else if (fc==4)
          {
            if (field.length()!=0) entry.readingsVariantP = field.split(" ",-1);
          }
          else if (fc==5)
          {
            if (field.length()!=0) entry.readingsVariantO = field.split(" ",-1);
          }
          else if (fc==6)
          {
            if (field.length()!=0) entry.category = field;
          }
          else if (fc==7)
          {
            if (field.length()!=0) entry.note = field;
          }
          else if (fc==8)
          {
            // Empty rank and count fields become 0, which the rank methods below treat as having
            // no rank.
            entry.rankSimp = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==9)
          {
            entry.rankTrad = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==10)
          {
            entry.rankSimpAlt = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==11)
          {
            entry.rankTradAlt = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==12)
          {
            entry.strokeCount = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==13)
          {
            entry.strokeOrder = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==14)
          {
            entry.difficulty = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==15)
          {
            if (field.length()!=0) entry.radical = field;
          }
          else if (fc==16)
          {
            if (field.length()!=0) entry.usage = field;
          }
          p1 = p2+1; fc++;
        }
        while (fc != 17);
        // Whatever follows the last tab consumed becomes the code list.
        s1 = line.substring(p1);
        if (s1.length()!=0)
        {
          list = s1.split(" ",-1);
          entry.codes = new ArrayList();
          for (String s2 : list)
          {
            value = context.helper.parseShort(s2);
            entry.codes.add((Short)value);
          }
        }
        charEntries.add(entry); counter++;
      }
    }
    catch (IOException ex) {}
    // Closing happens outside the try, so the reader is still released after a read error.
    if (reader!=null) { try { reader.close(); } catch (IOException ex) {} }
    long t2 = System.currentTimeMillis();
    Log.v("ept", "count: "+charEntries.size()+"  elapsed: "+(t2-t1));
  }

  // 簡体字モードなら簡体字の順位を, そうでないなら繁体字の順位を返す
  public short currentRank()
  {
    boolean simplified = context.settings.getDeckDatabase().isSimplified();
    return simplified ? rankSimp : rankTrad;
  }

  // 代替順位も含めた最小の順位, ランクがない字の場合は最小値は 99 となる
  public short lowestRankTrad()
  {
    // Ranks of 0 or above 98 count as 99, and the alternate rank wins only if it is nonzero and
    // lower. For rankTrad 0 and rankTradAlt 5, v1 is 99 and the result is 5; for rankTrad 120 with
    // no alternate, the result is 99.
    int v1 = (rankTrad!=0 && rankTrad<99) ? rankTrad : 99;
    int v2 = (rankTradAlt!=0 && rankTradAlt<v1) ? rankTradAlt : v1;
    return (short)v2;
  }
  public short lowestRankSimp()
  {
    int v1 = (rankSimp!=0 && rankSimp<99) ? rankSimp : 99;
    int v2 = (rankSimpAlt!=0 && rankSimpAlt<v1) ? rankSimpAlt : v1;
    return (short)v2;
  }

  public String[] selectReadings()
  {
    String[] readings = this.readings;
    boolean traditional = context.settings.getDeckDatabase().isTraditional();
    // Traditional mode prefers the O variant and simplified mode the P variant, each only when
    // present. Otherwise the base readings are returned, which may be null.
    if (traditional && readingsVariantO!=null) return readingsVariantO;
    boolean simplified = context.settings.getDeckDatabase().isSimplified();
    if (simplified && readingsVariantP!=null) return readingsVariantP;
    return readings;
  }

  public String joinedReadings()
  {
    String[] readings = selectReadings();
    // Null when no readings apply, for example an entry whose readings column was empty and whose
    // matching variant is absent.
    if (readings==null) return null;
    else return context.helper.joinArray(readings," ");
  }
}
