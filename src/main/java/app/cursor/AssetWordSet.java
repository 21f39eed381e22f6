/*
 * Reads a text asset line by line into a public hash set, one entry per line, so duplicate lines
 * collapse into a single entry.
 */
package app.cursor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

public class AssetWordSet {
  public HashSet<String> words = new HashSet<>();

  public AssetWordSet(Context context, String assetFile) {
    loadWords(context, assetFile);
  }

  public void loadWords(Context context, String assetFile) {
    try {
      InputStream fis = context.getAssets().open(assetFile);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
      for (String word; (word = reader.readLine()) != null;) {
        this.words.add(word);
      }
      reader.close();
      fis.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
