/*
 * Computes the displayed picture size from an H.264 SPS NAL unit. getSpsInfo checks the type bits
 * of the one-byte header and copies the payload after it into a ByteBuffer. h264_nal_2_rbsp then
 * strips emulation prevention bytes in place, and parse walks the SPS fields with a
 * BitStreamReader, skipping those it does not keep, until it reaches the macroblock counts and the
 * cropping offsets. A reader error on a truncated unit becomes a null result.
 */
package com.dorsara.libsldp;

import java.nio.ByteBuffer;

/**
 * Picture size from an H.264 sequence parameter set (the NAL unit with its one-byte header).
 */
class H264SpsInfo {
    /**
     * Luma samples after frame cropping, both set by parse.
     */
    int width = 0;
    int height = 0;

    /**
     * True when the size bytes from offset hold no emulation prevention sequence (00 00 03), so
     * the NAL payload is already its RBSP.
     */
    static boolean h264_nal_equal_rbsp(byte[] nal, int offset, int size) {
        // Counts the zero bytes just before the current one; a 3 after two or more of them is an
        // emulation prevention byte, so 00 00 03 01 returns false at the 03.
        int zeros = 0;
        for (int i = offset; i < offset + size; i++) {
            if (zeros >= 2 && nal[i] == 3) {
                return false;
            }
            zeros = nal[i] == 0 ? zeros + 1 : 0;
        }
        return true;
    }

    /**
     * Removes the emulation prevention bytes from the bytes between 0 and position(), in place;
     * position() is then the RBSP's length.
     */
    static void h264_nal_2_rbsp(ByteBuffer nal) {
        byte[] data = nal.array();
        int end = nal.position();
        int out = 0;
        int zeros = 0;
        for (int i = 0; i < end; i++) {
            // Dropping the 03 resets the count, so 00 00 03 00 00 03 loses both; 00 00 03 01
            // becomes 00 00 01 with position 3.
            if (zeros >= 2 && data[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = data[i] == 0 ? zeros + 1 : 0;
            // out never passes i, so writing in place never overwrites a byte still to be read.
            data[out++] = data[i];
        }
        nal.position(out);
    }

    /**
     * Null for a unit that is not an SPS or is truncated.
     */
    static H264SpsInfo getSpsInfo(byte[] sps, int sps_size) {
        // The low five header bits are nal_unit_type, and 7 is an SPS; a size below 2 leaves no
        // payload after the header.
        if (sps_size < 2 || (sps[0] & 0x1F) != 7) {
            return null;
        }
        try {
            // After put the position is sps_size - 1, which h264_nal_2_rbsp takes as the end of
            // the data.
            ByteBuffer nal = ByteBuffer.allocate(sps_size - 1);
            nal.put(sps, 1, sps_size - 1);
            h264_nal_2_rbsp(nal);
            // The position is now the RBSP length, so the reader stops before the stale bytes left
            // at the end of the array.
            return parse(new BitStreamReader(nal.array(), nal.position()));
        } catch (BitStreamReader.BitStreamReaderException e) {
            return null;
        }
    }

    private static H264SpsInfo parse(BitStreamReader in) throws BitStreamReader.BitStreamReaderException {
        // Every field must be read in SPS order, even unused ones, because each later field starts
        // where the previous one ended.
        int profile_idc = in.read_u8();
        // Eight constraint and reserved bits, then the 8-bit level_idc.
        in.skip(16); // constraint flags, level_idc
        in.read_ue(); // seq_parameter_set_id
        // 4:2:0 is assumed for profiles that do not code chroma_format_idc.
        int chroma_format_idc = 1;
        boolean separate_colour_plane = false;
        switch (profile_idc) {
            // Only these profile_idc values carry chroma format, bit depths and scaling matrices.
            case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
                chroma_format_idc = in.read_ue();
                if (chroma_format_idc == 3) {
                    separate_colour_plane = in.read_1_bit() == 1;
                }
                in.read_ue(); // bit_depth_luma_minus8
                in.read_ue(); // bit_depth_chroma_minus8
                in.skip(1); // qpprime_y_zero_transform_bypass_flag
                if (in.read_1_bit() == 1) { // seq_scaling_matrix_present_flag
                    // Eight lists, or twelve when chroma_format_idc is 3; the first six are 4x4
                    // with 16 entries, the rest 8x8 with 64.
                    for (int i = 0; i < (chroma_format_idc != 3 ? 8 : 12); i++) {
                        if (in.read_1_bit() == 1) {
                            skipScalingList(in, i < 6 ? 16 : 64);
                        }
                    }
                }
                break;
        }
        in.read_ue(); // log2_max_frame_num_minus4
        int pic_order_cnt_type = in.read_ue();
        if (pic_order_cnt_type == 0) {
            in.read_ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (pic_order_cnt_type == 1) {
            in.skip(1); // delta_pic_order_always_zero_flag
            in.read_se(); // offset_for_non_ref_pic
            in.read_se(); // offset_for_top_to_bottom_field
            // cycle counts the offset_for_ref_frame entries, each a signed Exp-Golomb value.
            int cycle = in.read_ue();
            for (int i = 0; i < cycle; i++) {
                in.read_se();
            }
        }
        in.read_ue(); // max_num_ref_frames
        in.skip(1); // gaps_in_frame_num_value_allowed_flag
        int pic_width_in_mbs_minus1 = in.read_ue();
        int pic_height_in_map_units_minus1 = in.read_ue();
        int frame_mbs_only_flag = in.read_1_bit();
        if (frame_mbs_only_flag == 0) {
            in.skip(1); // mb_adaptive_frame_field_flag
        }
        in.skip(1); // direct_8x8_inference_flag
        H264SpsInfo info = new H264SpsInfo();
        // Macroblocks are 16 samples wide, so pic_width_in_mbs_minus1 = 119 gives 1920.
        info.width = (pic_width_in_mbs_minus1 + 1) * 16;
        // With frame_mbs_only_flag 0 the map units are field pairs, so the height doubles; 67 with
        // the flag at 1 gives 68 * 16 = 1088.
        info.height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16;
        if (in.read_1_bit() == 1) { // frame_cropping_flag
            int left = in.read_ue();
            int right = in.read_ue();
            int top = in.read_ue();
            int bottom = in.read_ue();
            int chroma_array_type = separate_colour_plane ? 0 : chroma_format_idc;
            int crop_unit_x = chroma_array_type == 0 || chroma_array_type == 3 ? 1 : 2;
            // For 4:2:0 progressive the vertical unit is 2, so a bottom offset of 4 turns 1088
            // into 1080.
            int crop_unit_y = (chroma_array_type == 1 ? 2 : 1) * (2 - frame_mbs_only_flag);
            info.width -= crop_unit_x * (left + right);
            info.height -= crop_unit_y * (top + bottom);
        }
        return info;
    }

    /**
     * Reads delta_scale values until size entries are read or next becomes 0, after which the list
     * needs no more bits.
     */
    private static void skipScalingList(BitStreamReader in, int size) throws BitStreamReader.BitStreamReaderException {
        int last = 8;
        int next = 8;
        for (int j = 0; j < size && next != 0; j++) {
            // The +256 keeps the modulo non-negative; last 8 with a delta of -8 gives (8 - 8 +
            // 256) % 256 = 0, which ends the loop.
            next = (last + in.read_se() + 256) % 256;
            last = next == 0 ? last : next;
        }
    }
}
