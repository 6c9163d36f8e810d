/*
 * Checks the motion rules of the sketch's inner Cloud, Wave and Greeting classes on a sketch whose
 * draw loop never runs. Each test builds one object through the sketch and sets the fields that a
 * rule reads. It then calls update or get_pos_at and compares the result with hand-worked numbers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

/** The rules that clouds, waves and greetings follow, on a sketch that is not started. */
class DemoRulesTest {

  cloud sketch = new cloud();

  /**
   * Setup never runs here, so the screen size and cloud radius bounds are set by hand. JUnit makes
   * a new instance, and so a new sketch, for each test.
   */
  DemoRulesTest() {
    sketch.width = 1000;
    sketch.height = 1000;
    sketch.cloud_radius_min = 120;
    sketch.cloud_radius_max = 180;
  }

  @Test
  void a_cloud_drifts_with_the_wind_and_small_balls_drift_further() {

    sketch.cloud_speed = 0.45f;
    cloud.Cloud cloud = sketch.new Cloud(10, new PVector(500, 200, -250));
    cloud.balls[0].size = 180;
    cloud.balls[1].size = 150;
    PVector big_ball = cloud.balls[0].position.copy();
    PVector small_ball = cloud.balls[1].position.copy();

    cloud.update(new PVector(-1, 0, 0));

    // Wind (-1,0,0) at speed 0.45 moves the cloud from x 500 to 499.55. The ball of size 180 keeps
    // its x, while the ball of size 150 shifts by 0.45/6 = 0.075.
    assertEquals(500 - 0.45f, cloud.position.x, 1e-4);
    assertEquals(big_ball.x, cloud.balls[0].position.x, 1e-4);
    assertEquals(small_ball.x - 0.45f / 6, cloud.balls[1].position.x, 1e-4);
    assertEquals(small_ball.y, cloud.balls[1].position.y, 1e-4);
  }

  @Test
  void a_wave_grows_flips_at_its_time_and_shrinks() {

    cloud.Wave wave = sketch.new Wave(new PVector(500, 550, 100), 1000, 1700);
    wave.change_time = 1;
    wave.change_speed = 0.4f;
    PVector start = wave.position.copy();

    wave.update(new PVector(-1, 0, 0));
    assertEquals(0.4f, wave.change_ratio, 1e-4);
    assertEquals(start.x - 1, wave.position.x, 1e-4);

    wave.update(new PVector(0, 0, 0));
    wave.update(new PVector(0, 0, 0));
    // After three updates the speed has turned to -0.4 and the counter stands at 1, the
    // change_time set above.
    assertEquals(-0.4f, wave.change_speed, 1e-4);
    assertEquals(1, wave.change_counter, 1e-4);

    wave.update(new PVector(0, 0, 0));
    assertEquals(0.6f, wave.change_ratio, 1e-4);
  }

  @Test
  void a_wave_below_zero_resets_to_a_new_spot_with_a_positive_speed() {

    cloud.Wave wave = sketch.new Wave(new PVector(500, 550, 100), 1000, 1700);
    wave.change_counter = 0.1f;
    wave.change_speed = -0.2f;
    wave.position = new PVector(-5000, 0, 0);

    wave.update(new PVector(0, 0, 0));

    assertEquals(0, wave.change_counter);
    assertTrue(wave.change_speed >= 0.1f && wave.change_speed <= 0.3f);
    assertTrue(wave.change_time >= 8 && wave.change_time <= 16);
    // The new spot stays within the 1000 and 1700 spreads given to the constructor around x 500
    // and z 100, at the same height.
    assertTrue(Math.abs(wave.position.x - 500) <= 1000 && Math.abs(wave.position.z - 100) <= 1700);
    assertEquals(550, wave.position.y);
  }

  @Test
  void a_greeting_letter_flies_up_and_back_on_its_arc() {

    cloud.Greeting greeting = sketch.new Greeting();
    greeting.position = new PVector(700, 600, 40);
    greeting.velocity = new PVector(-160, -260, 0);
    PVector gravity = new PVector(0, 68, 0);

    // The asserts fit y = 600 - 260t + 68t², whose top is at t = 260/136 ≈ 1.91 and which returns
    // to 600 at t = 260/68 ≈ 3.8235.
    float highest = greeting.get_pos_at(1.91f, gravity).y;
    assertTrue(highest < greeting.get_pos_at(1.8f, gravity).y);
    assertTrue(highest < greeting.get_pos_at(2.0f, gravity).y);
    PVector back = greeting.get_pos_at(3.8235f, gravity);
    assertEquals(600, back.y, 0.01);
    assertEquals(700 - 160 * 3.8235f, back.x, 0.01);
    assertEquals(40, back.z, 1e-4);
  }
}
