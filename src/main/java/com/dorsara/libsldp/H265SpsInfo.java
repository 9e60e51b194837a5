/*
 * Parses an H.265 sequence parameter set NAL unit to get the cropped picture width and height.
 * getSpsInfo checks the two-byte NAL header, then either reads the payload directly or first
 * converts it to RBSP with the H264SpsInfo helpers. h265_seq_parameter_set_rbsp skips the
 * profile/tier/level data through profile_tier_level and then reads the luma size and conformance
 * window. A bit stream read error makes the result null.
 */
package com.dorsara.libsldp;

import java.nio.ByteBuffer;

class H265SpsInfo {
    /**
     * Displayed size in luma samples, set only by h265_seq_parameter_set_rbsp after cropping.
     */
    int width = 0;
    int height = 0;

    private static boolean profile_tier_level(BitStreamReader in,
                                              int sps_max_sub_layers_minus1) throws BitStreamReader.BitStreamReaderException {
        // Skips the fixed general profile/tier/level part: 2+1+5 profile bits, 32 compatibility
        // flags, 48 constraint bits and 8 level bits, 96 bits in total.
        in.skip(96);
        if (0 != sps_max_sub_layers_minus1) {
            // The sub-layer count field is 3 bits wide, so at most 7 entries are used.
            int[] sub_layer_profile_present_flag = new int[8];
            int[] sub_layer_level_present_flag = new int[8];
            int i;
            for (i = 0; i < sps_max_sub_layers_minus1; i++) {
                sub_layer_profile_present_flag[i] = in.read_1_bit();
                sub_layer_level_present_flag[i] = in.read_1_bit();
            }
            if (sps_max_sub_layers_minus1 > 0) {
                // Pads the flag area to 8 pairs: with sps_max_sub_layers_minus1 = 2, two pairs are
                // read and (8-2)*2 = 12 bits are skipped.
                in.skip((8 - sps_max_sub_layers_minus1) * 2); //reserved_zero_2bits;
            }
            for (i = 0; i < sps_max_sub_layers_minus1; i++) {
                if (0 != sub_layer_profile_present_flag[i])
                    in.skip(88);
                if (0 != sub_layer_level_present_flag[i])
                    in.skip(8);
            }
        }
        return true;
    }


    private static H265SpsInfo h265_seq_parameter_set_rbsp(BitStreamReader in) throws BitStreamReader.BitStreamReaderException {
        // sps_video_parameter_set_id, sps_max_sub_layers_minus1, sps_temporal_id_nesting_flag
        int header_byte = in.read_u8();

        // The byte holds 4 bits of VPS id, 3 bits of sub-layer count and a 1-bit flag, so 0x05
        // gives (5>>1)&7 = 2.
        int sps_max_sub_layers_minus1 = ((header_byte >> 1) & 0x7);

        H265SpsInfo info;

        if (!profile_tier_level(in, sps_max_sub_layers_minus1)) {
            info = null;
        } else {
            // sps_seq_parameter_set_id
            in.read_ue();

            int chroma_format_idc = in.read_ue();
            if (3 == chroma_format_idc) {
                in.skip(1); //separate_colour_plane_flag
            }

            int sub_width_c = 1, sub_height_c = 1;

            // 4:2:0 (1) halves both directions, 4:2:2 (2) halves only width, and 0 or 3 keep
            // factors of 1.
            if (chroma_format_idc == 1 || chroma_format_idc == 2) {
                sub_width_c = 2;
            }

            if (chroma_format_idc == 1) {
                sub_height_c = 2;
            }

            int pic_width_in_luma_samples = in.read_ue();
            int pic_height_in_luma_samples = in.read_ue();
            int conformance_window_flag = in.read_1_bit();

            int conf_win_left_offset = 0, conf_win_right_offset = 0, conf_win_top_offset = 0,
                    conf_win_bottom_offset = 0;

            if (0 != conformance_window_flag) {
                conf_win_left_offset = in.read_ue();
                conf_win_right_offset = in.read_ue();
                conf_win_top_offset = in.read_ue();
                conf_win_bottom_offset = in.read_ue();
            }

            info = new H265SpsInfo();
            // Offsets are in chroma units, so a 1920x1088 picture with bottom offset 4 in 4:2:0
            // gives 1088 - 4*2 = 1080.
            info.width = pic_width_in_luma_samples - (conf_win_left_offset + conf_win_right_offset) * sub_width_c;
            info.height = pic_height_in_luma_samples - (conf_win_top_offset + conf_win_bottom_offset) * sub_height_c;
        }

        return info;
    }


    static H265SpsInfo getSpsInfo(byte[] sps, int sps_size) {

        H265SpsInfo info = null;

        try {
            BitStreamReader in = new BitStreamReader(sps, sps_size);
            int first_header_byte  = in.read_u8();
            int second_header_byte = in.read_u8();
            // Low 3 bits of the second header byte are nuh_temporal_id_plus1.
            if ((second_header_byte & 0x07) == 0) {
                // 3 bits nuh_temporal_id_plus1 MUST NOT be zero. The value 0 is
                // considered an incorrect value.
            } else {
                // Type sits in bits 1..6 of the first byte: 0x42 gives (0x42 & 0x7F) >> 1 = 33, an
                // SPS.
                int nal_unit_type = ((first_header_byte & 0x7F) >> 1);
                if (33 == nal_unit_type) {
                    // SPS
                    if (H264SpsInfo.h264_nal_equal_rbsp(sps, 2, sps_size-2)) {
                        // do not convert nalu to rbsp
                        info = h265_seq_parameter_set_rbsp(in);
                    } else {
                        // convert nalu to rbsp
                        ByteBuffer nal = ByteBuffer.allocate(sps_size-2);
                        // Copies the payload without the two header bytes; the buffer position
                        // after conversion is taken as the RBSP length.
                        nal.put(sps, 2, sps_size-2);
                        H264SpsInfo.h264_nal_2_rbsp(nal);
                        BitStreamReader in_rbsp = new BitStreamReader(nal.array(), nal.position());
                        info = h265_seq_parameter_set_rbsp(in_rbsp);
                    }
                }
            }
        } catch (BitStreamReader.BitStreamReaderException ignored) {
        }
        // Null when the header is invalid, the unit is not an SPS, or the reader threw.
        return info;
    }

}
