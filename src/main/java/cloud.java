/*
 * Renders a 3D scene of drifting clouds, a sea with rising and falling wave crests, and words
 * spelled with textured letter cubes thrown in arcs, all driven by values that Moonlander supplies
 * for the soundtrack's current position. setup builds the palette, clouds, sea and every greeting
 * once; draw then reads the synced values each frame, sets the lights, advances and draws clouds
 * and sea, draws the greetings launched so far, and finally overlays each cloud's face. The inner
 * classes read sketch-level fields such as letter_cube_scale, cloud_speed and the greeting
 * rotations, so those must be assigned before the classes are used.
 */
import java.util.ArrayList;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PShape;
import processing.core.PVector;

public class cloud extends PApplet {

 Moonlander moonlander;

class Greeting {

  PVector position;
  PVector velocity;
  ArrayList<Letter> letters;

  /**
   * Letter i is launched time_spacing later than letter i-1, so it is drawn at time -
   * i*time_spacing along the same path.
   */
  public void draw(float time, float time_spacing, PVector gravity) {

    float time_left = time;
    // Time of the final letter. For example, with 5 letters, time 3 and spacing 0.5 this is 1, and
    // the letters sit at times 3, 2.5, 2, 1.5 and 1.
    float last_time = time_left - (letters.size() - 1) * time_spacing;

    // Stop drawing once the last letter has fallen below the starting height
    if (last_time > 0 && get_pos_at(last_time, gravity).y > greeting_start.y + letter_cube_scale)
      return;

    // Letters whose time has not yet reached zero are still waiting to launch and are skipped.
    for (int letter_index = 0; letter_index < letters.size() && time_left > 0; letter_index++, time_left -= time_spacing)
      letters.get(letter_index).draw(get_pos_at(time_left, gravity));
  }

  /**
   * Computes position + velocity*t + gravity*t², so gravity stands for half the acceleration. With
   * velocity y -0.26h and gravity y 0.068h, a letter is back at its start height after 0.26/0.068
   * ≈ 3.82 time units.
   */
  public PVector get_pos_at(float time, PVector gravity) {
    PVector grav_now = PVector.mult(gravity, time*time);
    PVector velo_now = PVector.mult(velocity, time);
    return PVector.add(position, PVector.add(velo_now, grav_now));
  }
}

class Letter {

  PShape model;

  Letter(PShape model_param) {
    model = model_param;
  }


  /**
   * push/pop keeps this letter's transform from leaking into later drawing. The cube's vertices
   * lie at ±1, so its edges are 2*letter_cube_scale long.
   */
  public void draw(PVector position) {
    pushMatrix();
    translate(position.x, position.y, position.z);
    rotateX(greeting_rot_x);
    rotateY(greeting_rot_y);
    rotateZ(greeting_rot_z);

    scale(letter_cube_scale);
    noStroke();
    shape(model);
    popMatrix();
  }
}

class Sea {

  int wave_amount = 120;
  PVector position;
  Wave[] waves;

  /**
   * The sea is centred horizontally and sits a little below mid-screen. Every wave gets this same
   * position vector and uses sea_scale as its depth range.
   */
  Sea() {

    position = new PVector(width/2, height/2 + height/14, 100);
    waves = new Wave[wave_amount];

    for (int i = 0; i < wave_amount; i++) {

      waves[i] = new Wave(position, width, sea_scale);
    }
  }

  public void draw() {

    pushMatrix();

    translate(position.x, position.y, position.z);
    // sea_quad spans ±1 in x and z, so the surface covers ±sea_scale around the centre.
    scale(sea_scale);
    specular(sun_color.x, sun_color.y, sun_color.z);
    shininess(15);
    shape(sea_quad);

    popMatrix();

    // Waves are drawn after popMatrix, in world coordinates, which is why each stores absolute
    // positions.
    for(int i = 0; i < wave_amount; i++)
      waves[i].draw(sea_color);

  }

  public void update(PVector wind_dir) {

    // Zeroing y keeps waves on the sea plane. With the normalized wind (-1, -0.3, 0), each wave
    // moves about 0.96 px left per update.
    PVector wind_flat = wind_dir.copy();
    wind_flat.y = 0;

    for(int i = 0; i < wave_amount; i++) {

      waves[i].update(wind_flat);
    }
  }
}

class Wave {

  PVector position;
  float max_height = 8;
  float max_width = 40;
  float change_counter = 0;
  float change_time = 1;
  float change_speed = 0.1f;
  float change_ratio = 0;
  PVector sea_pos;
  float screen_width;
  float sea_depth;

  Wave(PVector sea_pos_param, float screen_width_param, float sea_depth_param) {

    sea_pos = sea_pos_param;
    screen_width = screen_width_param;
    sea_depth = sea_depth_param;
    reset();
  }

  public void reset() {

    // Picks a fresh spot within ±screen_width of the sea centre in x and ±sea_depth in z, along
    // with a new growth time and speed.
    position = new PVector(sea_pos.x + random(-screen_width, screen_width), sea_pos.y, sea_pos.z + random(-sea_depth, sea_depth));
    change_time = random(8, 16);
    change_counter = 0;
    change_speed = random(0.1f, 0.3f);

  }

  public void draw(int sea_color) {

    // change_ratio is negative only on the frame where update saw the counter fall below zero,
    // because reset leaves change_ratio as it was; that frame is skipped.
    if (change_ratio >= 0) {

      float wave_width = change_ratio * max_width;

      beginShape(TRIANGLES);

      fill(lerpColor(sea_color, color(255, 255, 255), change_ratio));
      normal(0, 0.5f, 0.5f);
      vertex(position.x, position.y, position.z);
      // The apex rises by ratio*max_height and moves from mid-base toward the left. At ratio 1 it
      // sits 20 - 18 = 2 px right of the base start and 8 px up.
      vertex(position.x + wave_width*0.5f - change_ratio*(wave_width*0.45f), position.y - change_ratio*max_height, position.z);
      vertex(position.x + wave_width, position.y, position.z);

      endShape();
    }
  }

  /**
   * Growth and decay are symmetric. For example, with change_time 10 and speed 0.2, the counter
   * climbs about 50 frames, is clamped and reversed, then falls about 50 frames before reset.
   */
  public void update(PVector wind_dir) {

    position.add(wind_dir);
    change_counter += change_speed;
    // The ratio is taken before clamping, so on the turning frame it can slightly exceed 1 (for
    // example 10.2/10 = 1.02).
    change_ratio = change_counter / change_time;

    if (change_counter > change_time) {

      change_speed *= -1;
      change_counter = change_time;
    }
    else if (change_counter < 0) {

      reset();
    }
  }
}

class Cloud {

  int ball_amount;
  Cloud_ball[] balls;
  PVector position;

  Cloud(int ball_amount_param, PVector position_param) {

    ball_amount = ball_amount_param;
    balls = new Cloud_ball[ball_amount];
    position = position_param.copy();
    PVector prev_pos = position.copy();
    float prev_radius = 1;

    // The first ball gets radius 1. Each later ball is placed in a random direction from the cloud
    // centre, at a distance equal to the previous ball's radius.
    for (int i = 0; i < ball_amount; i++) {

      if (i > 0) {

        prev_pos = balls[i - 1].position.copy();
        prev_radius = balls[i - 1].get_radius();
      }

      balls[i] = new Cloud_ball(prev_pos, prev_radius);
    }
  }

  public void draw() {

    stroke(air_color.x, air_color.y, air_color.z, cloud_stroke_alpha);
    strokeWeight(1);
    fill(255);

    for(int i = 0; i < ball_amount; i++) {

      balls[i].draw(position);
    }
  }

  /**
   * Disabling the depth mask keeps these flat marks from writing depth. The mouth arc runs from
   * π/6 to 5π/6, below the centre.
   */
  public void draw_face() {

    hint(DISABLE_DEPTH_MASK);
    noFill();
    stroke(0);
    float sixth_pi = PI / 6;
    // The face is drawn at depth zero, in front of the balls, where the cloud's centre is seen.
    float face_x = screenX(position.x, position.y, position.z);
    float face_y = screenY(position.x, position.y, position.z);
    // Sizes come from to_size, which truncates. At height 1080, 0.04 gives 43 px and 0.01 gives 10
    // px.
    arc(face_x + 10, face_y, to_size(0.04f), to_size(0.04f), sixth_pi, PI - sixth_pi);
    fill(0);
    strokeWeight(2);
    ellipse(face_x, face_y - to_size(0.04f), to_size(0.01f), to_size(0.02f));
    ellipse(face_x + to_size(0.04f), face_y - to_size(0.04f), to_size(0.01f), to_size(0.02f));
    hint(ENABLE_DEPTH_MASK);
  }

  public void update(PVector wind_direction) {

    // Ball positions are offsets from the cloud position. Each ball therefore moves by movement*(2
    // - size/cloud_radius_max) in total, so smaller balls drift ahead and the cloud stretches
    // along the wind.
    PVector movement = PVector.mult(wind_direction, cloud_speed);
    position.add(movement);

    for(int i = 0; i < ball_amount; i++) {

      PVector ball_move = movement.copy();
      // For example, a ball of size 0.12h with a maximum of 0.18h gets a factor of 1/3.
      ball_move.mult(1 - balls[i].size / cloud_radius_max);
      balls[i].position.add(ball_move);
    }

  }
}

class Cloud_ball {

  PVector position;
  float size;

  Cloud_ball(PVector prev_ball_pos, float prev_radius) {

    PVector direction = PVector.random3D();
    // The offset length is the previous ball's radius, not this ball's size.
    position = direction.mult(prev_radius);
    size = random(cloud_radius_min, cloud_radius_max);
  }

  public void draw(PVector cloud_position) {

    pushMatrix();

    translate(cloud_position.x + position.x, cloud_position.y + position.y, cloud_position.z + position.z);
    sphere(size);

    popMatrix();
  }

  public float get_radius() {

    // For a positive size this equals size/2.
    return sqrt(size*size)/2;
  }
}

public Greeting create_greeting(String text, PFont font_object) {
  Greeting greeting = new Greeting();

  greeting.position = greeting_start.copy();

  // x lands in [-0.4h, 0.1h) around the shared start and z in [30, 60).
  greeting.position.x += random(greeting_x_min, greeting_x_max);
  greeting.position.z += random(greeting_z_min, greeting_z_max);

  // All greetings reference the same velocity vector; get_pos_at only reads it through the static
  // PVector helpers.
  greeting.velocity = greeting_velocity;

  greeting.letters = new ArrayList<Letter>();

  // random(15) truncated gives an index from 0 to 14, so one colour is shared by all the letters
  // of a greeting.
  int cube_color = palette[PApplet.parseInt(random(palette_size))];

  for (int character = 0; character < text.length(); character++)
    greeting.letters.add(new Letter(create_text_cube(text.charAt(character), cube_color, greeting_font)));

  return greeting;
}

public PShape create_text_cube(char text, int cube_color, PFont font_object) {

  float u, v;
  // The uv values are in texture pixels, matching Processing's default IMAGE texture mode.
  u = greeting_texture_width;
  v = greeting_texture_height;


  // The character is painted centred on its own offscreen texture, so each letter cube owns a
  // separate image.
  PGraphics pg = createGraphics(greeting_texture_width, greeting_texture_height);

  pg.beginDraw();
  pg.background(cube_color);
  pg.fill(greeting_letter_color);
  pg.textFont(font_object);
  pg.textAlign(CENTER, CENTER);
  pg.text(text, greeting_texture_width/2, greeting_texture_height/2);

  pg.endDraw();

  // The shared field is overwritten on every call; only the returned shape is kept, by the Letter.
  greeting_cube = createShape();
  greeting_cube.beginShape(QUAD);
  greeting_cube.texture(pg);

  // Every face gets the same full-texture uv mapping
  final float p = 1.0f;
  final float m = -1.0f;
  // Z-
  greeting_cube.normal( 0, 0, -1);
  greeting_cube.vertex( p, p, -1, u, v);
  greeting_cube.vertex( p, m, -1, u, 0);
  greeting_cube.vertex( m, m, -1, 0, 0);
  greeting_cube.vertex( m, p, -1, 0, v);
  // Z+
  greeting_cube.normal( 0, 0, 1);
  greeting_cube.vertex( p, p, 1, u, v);
  greeting_cube.vertex( p, m, 1, u, 0);
  greeting_cube.vertex( m, m, 1, 0, 0);
  greeting_cube.vertex( m, p, 1, 0, v);
  // Y-
  greeting_cube.normal( 0, -1, 0);
  greeting_cube.vertex( p, -1, p, u, v);
  greeting_cube.vertex( p, -1, m, u, 0);
  greeting_cube.vertex( m, -1, m, 0, 0);
  greeting_cube.vertex( m, -1, p, 0, v);
  // Y+
  greeting_cube.normal( 0, 1, 0);
  greeting_cube.vertex( p, 1, p, u, v);
  greeting_cube.vertex( p, 1, m, u, 0);
  greeting_cube.vertex( m, 1, m, 0, 0);
  greeting_cube.vertex( m, 1, p, 0, v);
  // X-
  greeting_cube.normal( -1, 0, 0);
  greeting_cube.vertex( -1, p, p, u, v);
  greeting_cube.vertex( -1, p, m, u, 0);
  greeting_cube.vertex( -1, m, m, 0, 0);
  greeting_cube.vertex( -1, m, p, 0, v);
  // X+
  greeting_cube.normal( 1, 0, 0);
  greeting_cube.vertex( 1, p, p, u, v);
  greeting_cube.vertex( 1, p, m, u, 0);
  greeting_cube.vertex( 1, m, m, 0, 0);
  greeting_cube.vertex( 1, m, p, 0, v);

  greeting_cube.endShape();

  return greeting_cube;
}

float time_now = 0;
/**
 * The length of the time axis: progress 0.5 maps to time_now 34.5.
 */
float demo_duration = 69;
float demo_progress = 0;
int frame_rate = 60;

int palette_size = 15;
int[] palette;

Cloud[] clouds;
int cloud_amount = 8;
float cloud_stroke_alpha = 0.8f;
float cloud_radius_max = 0;
float cloud_radius_min = 0;
float cloud_speed = 0.45f;

int blue_sky = 0;
int sea_color = 0;

PVector wind = new PVector(-1, -0.3f, 0);

Sea blue_sea;
PShape sea_quad;
float sea_angle = 0;
int sea_scale = width;

PVector sun_color = new PVector(200, 200, 180);
PVector sun_dir = new PVector(0.3f, 1, 0);
PVector air_color = new PVector(200, 200, 200);
float gravity_y = 0;
PVector gravity; //multiplied by time squared

PGraphics font_buffer;
boolean font_buffer_written = false;

PFont greeting_font;

PShape greeting_cube;
int greeting_back_color = color(100, 240, 140);
int greeting_letter_color = color(10, 10, 10);
int greeting_texture_width = 200;
int greeting_texture_height = 200;

int letter_cube_scale = 0;
float letter_velo_x = 0;
float letter_velo_y = 0;
float letter_velo_z = 0;

PVector greeting_velocity;
PVector greeting_start;

float greeting_z_min;
float greeting_z_max;
float greeting_x_max;
float greeting_x_min;

float greeting_rot_x;
float greeting_rot_y;
float greeting_rot_z;

ArrayList<Greeting> greetings;

/**
 * Converts a fraction of screen height to pixels, truncating. For example, 0.068 at height 1080
 * gives 73.
 */
public int to_size(float ratio) {

  return PApplet.parseInt(ratio * height);
}

@Override public void settings() {
  // P3D is needed for the lights, spheres, textured shapes and screenX/screenY used later.
  fullScreen(P3D);

}

public void setup() {

  // A fixed seed makes cloud, wave and greeting placement the same on every run.
  randomSeed(665);
  frameRate(frame_rate);

  sun_dir.normalize();
  wind.normalize();
  // These sizes depend on height, which is valid only once setup runs.
  gravity_y = to_size(0.068f);
  gravity = new PVector(0, gravity_y, 0);
  cloud_radius_max = to_size(0.18f);
  cloud_radius_min = to_size(0.12f);
  letter_cube_scale = to_size(0.020f);
  letter_velo_x = - to_size(0.16f);
  letter_velo_y = - to_size(0.26f);
  letter_velo_z = to_size(0);
  greeting_velocity = new PVector(letter_velo_x, letter_velo_y, letter_velo_z);
  greeting_start = new PVector(width*0.7f, height*0.6f, 40);
  greeting_z_min = 30;
  greeting_z_max = 60;
  greeting_x_max = to_size(0.1f);
  greeting_x_min = - to_size(0.4f);
  letter_cube_scale = to_size(0.03f);
  greeting_rot_x = 0;
  greeting_rot_y = 0;
  greeting_rot_z = 0;
  // This must be set before the Sea is built, because each Wave copies sea_scale as its depth when
  // constructed.
  sea_scale = PApplet.parseInt(width * 1.7f);

  palette = new int[palette_size];
  palette[0] = 0xFFFC9977;
  palette[1] = 0xFFFCBD90;
  palette[2] = 0xFFFAE6AA;
  palette[3] = 0xFFA3D96A;
  palette[4] = 0xFF80D99B;
  palette[5] = 0xFF57CFC9;
  palette[6] = 0xFF51C0DB; //blue sky
  palette[7] = 0xFF70A5D4; //sea
  palette[8] = 0xFF6D74CF;
  palette[9] = 0xFF584478;
  palette[10] = 0xFF8459C9;
  palette[11] = 0xFFBE57C2;
  palette[12] = 0xFFDE76A5;
  palette[13] = 0xFFFFF7D5;
  palette[14] = 0xFFF7F6A6;

  blue_sky = palette[6];
  sea_color = palette[7];

  clouds = new Cloud[cloud_amount];

  for(int i = 0; i < cloud_amount; i++) {

    float cloud_x = random(width*1.5f);
    PVector cloud_position = new PVector(cloud_x, random(-height*0.01f, height*0.45f), -250);
    // Clouds start at x in [0, 1.5w), y in [-0.01h, 0.45h) and z -250, with 10 balls each.
    clouds[i] = new Cloud(10, cloud_position);
  }

  // Lower sphere tessellation for the 80 cloud balls.
  sphereDetail(16);

  blue_sea = new Sea();

  // Two triangles form a unit square in the xz plane that Sea.draw scales.
  sea_quad = createShape();
  sea_quad.beginShape(TRIANGLES);
  sea_quad.fill(sea_color);
  sea_quad.noStroke();
  sea_quad.normal(0, 1, 0);
  sea_quad.vertex(-1, 0, -1);
  sea_quad.vertex(1, 0, -1);
  sea_quad.vertex(1, 0, 1);
  sea_quad.vertex(-1, 0, 1);
  sea_quad.vertex(-1, 0, -1);
  sea_quad.vertex(1, 0, 1);
  sea_quad.endShape();

  greeting_font = createFont("Commodore 64", 120);

  greetings = new ArrayList<Greeting>();

  greetings.add(create_greeting("HELLO", greeting_font));
  greetings.add(create_greeting("SKROLLI", greeting_font));
  greetings.add(create_greeting("PARTY", greeting_font));
  greetings.add(create_greeting("GREETINGS", greeting_font));
  greetings.add(create_greeting("TO", greeting_font));
  greetings.add(create_greeting("WINDYTAN", greeting_font));
  greetings.add(create_greeting("BASSCADET", greeting_font));
  greetings.add(create_greeting("TJO", greeting_font));
  greetings.add(create_greeting("FROST", greeting_font));
  greetings.add(create_greeting("QMA", greeting_font));
  greetings.add(create_greeting("NINNNU", greeting_font));
  greetings.add(create_greeting("NAME", greeting_font));
  greetings.add(create_greeting("VALHE", greeting_font));

  moonlander = Moonlander.initWithSoundtrack(this, "cloud_song.mp3", 163, 1);
  moonlander.start();

}

/**
 * Reads the named track's value at the soundtrack's current time, so moonlander.update must run
 * first in each frame.
 */
public float sync(String name) {
  return (float) moonlander.getValue(name);
}

public void draw() {

  moonlander.update();
  demo_progress = sync("progress");

  time_now = demo_progress * demo_duration;

  perspective();

  float sun_x = sync("sun_x");
  float sun_y = sync("sun_y");
  float sun_z = sync("sun_z");

  sun_dir = new PVector(sun_x, sun_y, sun_z);
  sun_dir.normalize();

  float sun_r = sync("sun_r");
  float sun_g = sync("sun_g");
  float sun_b = sync("sun_b");

  float air_r = sync("air_r");
  float air_g = sync("air_g");
  float air_b = sync("air_b");

  sun_color = new PVector(255f*sun_r, 255f*sun_g, 255f*sun_b);
  air_color = new PVector(255f*air_r, 255f*air_g, 255f*air_b);

  float sky_r = sync("sky_r");
  float sky_g = sync("sky_g");
  float sky_b = sync("sky_b");

  int back_color = color(255f*sky_r, 255f*sky_g, 255f*sky_b);
  background(back_color);

  // Lights are set again every frame from the synced colours, before any lit geometry is drawn.
  directionalLight(sun_color.x, sun_color.y, sun_color.z, sun_dir.x, sun_dir.y, sun_dir.z);
  lightSpecular(sun_color.x, sun_color.y, sun_color.z);
  ambientLight(air_color.x, air_color.y, air_color.z);

  cloud_speed = sync("cloud_speed");

  for(int i = 0; i < cloud_amount; i++) {

    clouds[i].update(wind);
    clouds[i].draw();

    // A cloud is replaced once its position is two maximum radii past the left edge, and the new
    // one enters just off the right edge.
    if(clouds[i].position.x + cloud_radius_max*2 < 0) {

      clouds[i] = new Cloud(10, new PVector(width + cloud_radius_max, random(height*0.1f, height*0.45f), -250));
    }
  }

  blue_sea.update(wind);
  blue_sea.draw();

  letter_cube_scale = to_size(sync("letter_scale"));
  greeting_rot_x = sync("rot_x");
  greeting_rot_y = sync("rot_y");
  greeting_rot_z = sync("rot_z");

  if (greeting_rot_x > TWO_PI)
    greeting_rot_x -= TWO_PI;
  if (greeting_rot_y > TWO_PI)
    greeting_rot_y -= TWO_PI;
  if (greeting_rot_z > TWO_PI)
    greeting_rot_z -= TWO_PI;

  float greet_delay = sync("greet_delay");
  // Greeting g is launched after the earlier ones plus a gap each. With delay 2, gap 1, letter gap
  // 0.5 and time_now 6, a 5-letter first greeting gets 4, the next gets 0.5, and after a 7-letter
  // second greeting the timer is -4 and the loop stops.
  float greet_timer = time_now - greet_delay;
  float time_between_greets = sync("greet_gap");
  float time_between_letters = sync("letter_gap");

  for(int g = 0; g < greetings.size() && greet_timer > 0; g++) {

    greetings.get(g).draw(greet_timer, time_between_letters, gravity);
    int letters_went = greetings.get(g).letters.size();
    greet_timer -= (time_between_greets + time_between_letters * letters_went);
  }

  // Faces are drawn last, over the sea and greetings.
  for(int i = 0; i < cloud_amount; i++) {
    clouds[i].draw_face();
  }

  // The demo ends when the synced progress reaches 1.
  if (demo_progress >= 1.0)
    exit();
}

static public void main(String[] passedArgs) {
  // Launches the sketch by class name, passing any command-line arguments after it.
  String[] appletArgs = new String[] { "cloud" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }

}

}
