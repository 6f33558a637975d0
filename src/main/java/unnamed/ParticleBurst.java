package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleBurst {

   private Random random = new Random();
   private int sparkScale = 100;                    // precision scale for particle movement
   private int[][] particles = null;                // [count][12] attribute array
   private boolean justSpawned = false;
   private int alphaMax = 255;                      // maximum alpha (fully opaque)
   private int alphaMin = 150;                      // minimum alpha (semi-transparent)
   private int segmentSize = 40;                    // length of each glow/flicker segment
   private int colorIndex = 0;                      // index into palette[]
   private int[] palette = new int[]{
      16777215, 16777130, 7855615, 16751001, 12320699, 11206655, 16751103
   };                                               // 7 particle colors (RGB)
   private int fadeDuration = 10;                   // number of frames for fade-out
   private int glowPercent = 70;                    // glow width as % of peak

   // === Spawn particles ===

   public final void spawn(int x, int y, int width, int height) {
      this.particles = null;
      this.colorIndex = 2;                          // select light-blue palette entry
      // Each particle row holds x, y, vx, vy, ax, ay, lifetime, age and ARGB colour in slots 0 to
      // 8.
      this.particles = new int[5][12];              // 5 particles, 12 attributes each
      int minSpeed = 3 * this.sparkScale;           // min velocity multiplier
      int maxSpeed = 4 * this.sparkScale;           // max velocity multiplier

      for(int i = 0; i < 5; ++i) {
         this.particles[i][0] = this.randomRange(
            x - 5, x + 5);                          // x: scatter around center
         this.particles[i][1] = this.randomRange(
            y - 5, y + 5);                          // y: scatter around center
         // A particle sitting exactly on the centre would get zero velocity, so it is moved one
         // pixel up and to the left.
         if(this.particles[i][0] == x
               && this.particles[i][1] == y) {
            this.particles[i][0] = x - 1;           // nudge to avoid zero vector
            this.particles[i][1] = y - 1;
         }

         // Velocity: direction * random speed
         this.particles[i][2] = (this.particles[i][0] - x)
            * this.randomRange(minSpeed, maxSpeed) / 2;     // vx
         this.particles[i][3] = (this.particles[i][1] - y)
            * this.randomRange(minSpeed, maxSpeed) / 2;     // vy

         // Acceleration (sign of displacement for direction reversal)
         this.particles[i][4] = Math.abs(this.particles[i][0] - x)
            / (x - this.particles[i][0] == 0 ? 1 : x - this.particles[i][0])
            * this.randomRange(500, 550);            // ax
         this.particles[i][5] = Math.abs(this.particles[i][1] - y)
            / (y - this.particles[i][1] == 0 ? 1 : y - this.particles[i][1])
            * this.randomRange(500, 550);            // ay

         this.particles[i][6] = this.randomRange(10, 20);  // lifetime (frames)
         this.particles[i][7] = 0;                          // current age
         this.particles[i][8] = this.palette[this.colorIndex]
            + (this.randomRange(this.alphaMin, this.alphaMax) << 24);  // argb color
         this.particles[i][9] = 0;                          // not read
         this.particles[i][10] = this.randomRange(1, 3);   // not read
         this.particles[i][11] = this.randomRange(0, 2);   // not read
      }

      // The particles are drawn once at their spawn position before the first move.
      this.justSpawned = true;                      // skip first update after spawn
   }

   // === Per-frame update ===

   public final void update() {
      int deadCount = 0;
      if(this.particles == null) {
         return;                               // nothing to update
      } else if(this.justSpawned) {
         this.justSpawned = false;             // skip first frame after spawn
      } else {
         for(int i = 0; i < this.particles.length; ++i) {
            if(this.particles[i] == null) {
               ++deadCount;                      // count dead particles
            } else {
               ++this.particles[i][7];           // increment age
               if(this.particles[i][7] > this.particles[i][6]) {
                  this.particles[i] = null;      // particle expired
               } else {
                  // === Position update ===
                  this.particles[i][0] += this.particles[i][2] / this.sparkScale; // x
                  this.particles[i][1] += this.particles[i][3] / this.sparkScale; // y

                  // === Velocity update (with direction check) ===
                  int value;
                  // If adding the acceleration would reach zero or flip the sign, the velocity is
                  // set to ±100 instead, keeping its sign. The particle then keeps drifting
                  // outwards at 1 px per update.
                  if(this.particles[i][2] != 0
                        && (value = this.particles[i][2] + this.particles[i][4])
                           != 0
                        && Math.abs(value) / value
                           == Math.abs(this.particles[i][2]) / this.particles[i][2]) {
                     this.particles[i][2] = value;
                  } else if(this.particles[i][2] != 0) {
                     this.particles[i][2] = 100 * (Math.abs(this.particles[i][2])
                        / this.particles[i][2]);
                  }

                  if(this.particles[i][3] != 0
                        && (value = this.particles[i][3] + this.particles[i][5])
                           != 0
                        && Math.abs(value) / value
                           == Math.abs(this.particles[i][3]) / this.particles[i][3]) {
                     this.particles[i][3] = value;
                  } else if(this.particles[i][3] != 0) {
                     this.particles[i][3] = 100 * (Math.abs(this.particles[i][3])
                        / this.particles[i][3]);
                  }

                  // === Color flicker: random alpha each frame ===
                  this.particles[i][8] = (this.particles[i][8] & 16777215)
                     + (this.randomRange(this.alphaMin, this.alphaMax) << 24);

                  // === Fade-out on approaching end of life ===
                  if(this.particles[i][6] - this.particles[i][7]
                        <= this.fadeDuration) {
                     value = (this.particles[i][8] >>> 24)
                        * (this.particles[i][6] - this.particles[i][7])
                        / this.fadeDuration;
                     this.particles[i][8] = (this.particles[i][8] & 16777215)
                        + (value << 24);
                  }
               }
            }
         }

         // === All dead: clear array ===
         if(deadCount == this.particles.length) {
            this.particles = null;
         }
      }
   }

   // === Render ===

   public final void render(Graphics g) {
      if(this.particles == null) {
         return;                                      // nothing to render
      } else {
         for(int i = 0; i < this.particles.length; ++i) {
            // MicroEmulator's drawRGB throws past the screen edge, so sparks within 6 px of it are skipped
            if(this.particles[i] != null && particles[i][0] >= 6 && particles[i][0] < 170
                  && particles[i][1] >= 6 && particles[i][1] < 202) {

               // --- Progressive alpha per layer ---
               int[] alphas = new int[3];                 // flame layer alphas
               // Subtraction binds tighter than &, so the alpha is masked with 215. For example,
               // alpha 200 becomes 192, which gives rows = 5; alphas[1] = 134, which gives cols =
               // 5.
               alphas[0] = particles[i][8] >> 24 & 255 - segmentSize;
               alphas[1] = alphas[0] * glowPercent / 100;
               alphas[2] = alphas[1] - segmentSize;

               // Flame grid dimensions
               int rows = alphas[0] / segmentSize + 1;
               int cols;
               int[] pixels = new int[(cols = alphas[1] / segmentSize + 2) * rows];
               // Scratch buffer for the rotated copies
               int[] buffer = new int[cols * rows];

               // Last column
               int steps;
               for(int row = rows - 1; row >= 0; --row) {
                  pixels[row * cols + cols - 1] = (particles[i][8] & 16777215)
                     + (alphas[0] - (rows - 1 - row) * segmentSize << 24);
               }

               // Second-to-last column
               steps = alphas[1] / segmentSize;
               int rowIndex = rows - 1;
               for(int step = steps; step >= 0 && rowIndex >= 0; --rowIndex) {
                  pixels[rowIndex * cols + cols - 1 - 1] = (particles[i][8] & 16777215)
                     + (alphas[1] - (steps - step) * segmentSize << 24);
                  --step;
               }

               // Bottom row
               steps = alphas[1] / segmentSize;
               int colIndex = cols - 3;
               for(int step = steps; step >= 0 && colIndex >= 0; --colIndex) {
                  pixels[(rows - 1) * cols + colIndex] = (particles[i][8] & 16777215)
                     + (alphas[2] - (steps - step) * segmentSize << 24);
                  --step;
               }

               // === Draw: center point ===
               g.drawRGB(new int[]{16777215 + (particles[i][8] >>> 24 << 24)},
                  0, 1, particles[i][0], particles[i][1], 1, 1, true);

               // === Draw: main flame (grid) ===
               g.drawRGB(pixels, 0, cols,
                  particles[i][0] - (cols - 1),
                  particles[i][1] - rows, cols, rows, true);

               // === Draw: rotated copy to the right ===
               g.drawRGB(PixelMath.rotateImage(pixels, buffer, cols, rows, (byte)5),
                  0, rows,
                  particles[i][0] + 1,
                  particles[i][1] - (cols - 1), rows, cols, true);

               // === Draw: rotated copy below ===
               g.drawRGB(PixelMath.rotateImage(pixels, buffer, cols, rows, (byte)3),
                  0, cols,
                  particles[i][0],
                  particles[i][1] + 1, cols, rows, true);

               // === Draw: rotated copy to the left ===
               g.drawRGB(PixelMath.rotateImage(pixels, buffer, cols, rows, (byte)6),
                  0, rows,
                  particles[i][0] - rows,
                  particles[i][1], rows, cols, true);
            }
         }
      }
   }

   // === Utility ===

   private int randomRange(int min, int max) {
      // Using 0x7FFF0000 as bitmask for safe modulo on negatives
      return min + ((this.random.nextInt() & 2147418112) % (max - min + 1));
   }

}
