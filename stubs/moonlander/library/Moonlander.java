/*
 * Stand-in for the Moonlander library (GNU Rocket sync for Processing), which no package
 * registry serves. It holds only what the sketch calls, written from those calls: it reads every
 * track from the sketch's data file syncdata.rocket (the Rocket editor's XML), plays the
 * soundtrack with Minim and keeps the time on its own clock. It does not connect to a running
 * Rocket editor.
 */
package moonlander.library;

import java.util.HashMap;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {

  PApplet applet;
  int beats_per_minute;
  int rows_per_beat;
  // null where Minim has no audio output: the demo then runs silent on the same clock.
  AudioPlayer soundtrack;
  HashMap<String, XML[]> tracks = new HashMap<String, XML[]>();
  int start_millis = 0;
  double row = 0;

  public static Moonlander initWithSoundtrack(PApplet applet, String filename, int beatsPerMinute, int rowsPerBeat) {

    Moonlander moonlander = new Moonlander();
    moonlander.applet = applet;
    moonlander.beats_per_minute = beatsPerMinute;
    moonlander.rows_per_beat = rowsPerBeat;
    moonlander.soundtrack = new Minim(applet).loadFile(filename);
    return moonlander;
  }

  public void start() {

    for (XML track : applet.loadXML("syncdata.rocket").getChildren("track"))
      tracks.put(track.getString("name"), track.getChildren("key"));

    if (soundtrack != null)
      soundtrack.play();
    start_millis = applet.millis();
  }

  public void update() {

    // Rows are fractional, so values between keys move smoothly from frame to frame.
    row = (applet.millis() - start_millis) / 1000.0 * beats_per_minute / 60 * rows_per_beat;
  }

  public double getValue(String name) {

    XML[] keys = tracks.get(name);
    if (keys == null || keys.length == 0)
      return 0;

    // Before the first key that key's value holds, after the last key the last value.
    int next = 0;
    while (next < keys.length && keys[next].getDouble("row") <= row)
      next++;
    if (next == 0)
      return keys[0].getDouble("value");
    if (next == keys.length)
      return keys[next - 1].getDouble("value");

    XML key = keys[next - 1];
    double from = key.getDouble("value");
    double to = keys[next].getDouble("value");
    double t = (row - key.getDouble("row")) / (keys[next].getDouble("row") - key.getDouble("row"));

    switch (key.getInt("interpolation")) {
      case 1: break;                      // linear
      case 2: t = t*t*(3 - 2*t); break;   // smooth
      case 3: t = t*t; break;             // ramp
      default: t = 0;                     // step: hold the earlier key's value
    }
    return from + (to - from) * t;
  }
}
