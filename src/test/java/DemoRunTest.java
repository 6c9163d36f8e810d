import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the demo as its users do, in a folder whose data/syncdata.rocket is the test's own: a
 * magenta sky that nothing else draws, green air light, and progress reaching 1 at row 20 (about
 * 7 s at 163 rows a minute).
 */
class DemoRunTest {

  static String track(String name, String keys) {
    return "<track name=\"" + name + "\">" + keys + "</track>";
  }

  static String key(int row, float value, int interpolation) {
    return "<key row=\"" + row + "\" value=\"" + value + "\" interpolation=\"" + interpolation + "\"/>";
  }

  @Test
  void plays_to_its_end_with_the_sky_and_air_of_its_tracks(@TempDir Path folder) throws Exception {

    Files.createDirectories(folder.resolve("data"));
    Files.writeString(folder.resolve("data/syncdata.rocket"), "<tracks>"
      + track("progress", key(0, 0, 1) + key(20, 1, 0))
      + track("sky_r", key(0, 1, 0)) + track("sky_b", key(0, 1, 0))
      + track("air_g", key(0, 1, 0)) + "</tracks>");

    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    Process demo = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "cloud")
      .directory(folder.toFile()).inheritIO().start();

    Robot robot = new Robot();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    boolean sky_seen = false;
    boolean sea_seen = false;
    int face_pixels_on_sky = 0;

    while (demo.isAlive() && !(sky_seen && sea_seen)) {

      BufferedImage shot = robot.createScreenCapture(new Rectangle(screen));
      for (int x = 0; x < screen.width; x++)
        sky_seen |= (shot.getRGB(x, 0) & 0xFFFFFF) == 0xFF00FF;

      // The sea fills the bottom of the screen; lit by green air alone it has no red or blue.
      Color sea = new Color(shot.getRGB(screen.width / 2, screen.height - 1));
      sea_seen |= sea.getRed() == 0 && sea.getBlue() == 0 && sea.getGreen() > 100;

      // Clouds stand still and lit by green air alone, and letters have no size, so black pixels
      // are cloud faces. A face drawn on its cloud has none next to the magenta sky.
      if (sky_seen)
        face_pixels_on_sky = Math.max(face_pixels_on_sky, face_pixels_on_sky(shot));
      Thread.sleep(200);
    }

    assertTrue(demo.waitFor(120, TimeUnit.SECONDS), "the demo did not quit by itself");
    assertEquals(0, demo.exitValue());
    assertTrue(sky_seen, "no sky of the sky tracks' colour on the top row");
    assertTrue(sea_seen, "no sea lit by the air tracks' colour");
    assertEquals(0, face_pixels_on_sky, "cloud face pixels next to the sky");
  }

  static int face_pixels_on_sky(BufferedImage shot) {

    int count = 0;
    for (int y = 3; y < shot.getHeight() - 3; y++)
      for (int x = 3; x < shot.getWidth() - 3; x++) {
        Color pixel = new Color(shot.getRGB(x, y));
        if (pixel.getRed() + pixel.getGreen() + pixel.getBlue() > 120)
          continue;
        boolean sky_near = false;
        for (int dy = -3; dy <= 3; dy++)
          for (int dx = -3; dx <= 3; dx++) {
            Color near = new Color(shot.getRGB(x + dx, y + dy));
            sky_near |= near.getRed() > 100 && near.getBlue() > 100 && near.getGreen() < 60;
          }
        if (sky_near)
          count++;
      }
    return count;
  }
}
