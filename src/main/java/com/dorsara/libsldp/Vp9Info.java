/*
 * Parses the start of a VP9 uncompressed frame header and returns the coded frame size and the
 * render size. It returns null when the frame is not a keyframe, when the marker or sync bytes
 * don't match, or when the reader throws. Fields are read strictly in header order, so each skip
 * keeps later reads lined up with their syntax elements.
 */
package com.dorsara.libsldp;

class Vp9Info {
  int render_width = 0;
  int render_height = 0;
  int frame_width = 0;
  int frame_height = 0;

  static Vp9Info getVp9Info(byte[] buffer, int len) {
    Vp9Info info = null;
    try {
      BitStreamReader r = new BitStreamReader(buffer, len);
      int frame_marker = r.read_uv(2);
      if(frame_marker != 2) {
        return null;
      }

      int profile_low_bit = r.read_1_bit();
      int profile_high_bit = r.read_1_bit();
      // The low bit comes first in the stream, so bits 1 then 0 give profile 1.
      int profile = (profile_high_bit << 1) | profile_low_bit;

      if(profile == 3) {
        r.skip(1) /* reserved_zero */;
      }

      int show_existing_frame = r.read_1_bit();
      if(show_existing_frame != 0) {
        return null;
      }

      int frame_type = r.read_1_bit();
      r.skip(2) /* show_frame, error_resilient_mode */;

      // Only keyframes carry sizes here; other frame types leave info null.
      if(frame_type == 0) {
        int[] FRAME_SYNC_CODE = new int[] {0x49, 0x83, 0x42};
        for(int i = 0; i < FRAME_SYNC_CODE.length; ++i) {
          int code = r.read_u8();
          if(FRAME_SYNC_CODE[i] != code) {
            return null;
          }
        }

        if(profile >= 2) {
          r.skip(1) /* ten_or_twelve_bit */;
        }

        int color_space = r.read_uv(3);

        if(color_space != 7) {
          r.skip(1) /* color_range */;

          if(profile == 1 || profile == 3) {
            r.skip(3) /* subsampling_x, subsampling_y, reserved_zero */;
          }
        } else {
          if(profile == 1 || profile == 3) {
            r.skip(1) /* reserved_zero */;
          }
        }

        info = new Vp9Info();
        // Each size is stored minus one in 16 bits, so bytes 0x07, 0x7F give 1 + 1919 = 1920. The
        // render size starts equal to the frame size.
        info.render_width = info.frame_width = 1 + ((r.read_u8() << 8) | r.read_u8());
        info.render_height = info.frame_height = 1 + ((r.read_u8() << 8) | r.read_u8());

        int render_and_frame_size_different = r.read_1_bit();
        if(render_and_frame_size_different != 0) {
          info.render_width = 1 + ((r.read_u8() << 8) | r.read_u8());
          info.render_height = 1 + ((r.read_u8() << 8) | r.read_u8());
        }
      }
    } catch (BitStreamReader.BitStreamReaderException e) {
      info = null;
    }
    return info;
  }
}
