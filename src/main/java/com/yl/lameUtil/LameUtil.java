/*
 * Holds one jump3r encoder in static fields: init wires LAME's modules and sets a
 * constant-bitrate, tag-free configuration, encode turns 16-bit PCM into MP3 bytes, flush drains
 * the frames still buffered and close releases the encoder. Calls must go init, encode as often as
 * needed, flush, close; a second init replaces the encoder, so two recordings cannot be encoded at
 * the same time.
 */
package com.yl.lameUtil;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.PsyModel;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * LAME's MP3 encoder for 16-bit PCM, one encoder at a time, through jump3r's Java port of LAME.
 */
public class LameUtil {
    /**
     * Null until init runs; encode, flush and close all use it.
     */
    private static Lame lame;
    private static LameGlobalFlags flags;

    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality) {
        lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // jump3r's modules call one another and are connected by hand here; every setModules must
        // run before lame_init.
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, new PsyModel());
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = outChannel;
        flags.in_samplerate = inSamplerate;
        flags.out_samplerate = outSamplerate;
        flags.brate = outBitrate;
        flags.quality = quality;
        // One output channel gives mono, any other count joint stereo.
        flags.mode = outChannel == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        // Constant bitrate, with brate in kbps.
        flags.VBR = VbrMode.vbr_off;
        // With neither an ID3 nor a VBR tag written, the output starts directly with an MPEG frame
        // header.
        flags.write_id3tag_automatic = false;
        flags.bWriteVbrTag = false;
        // Must follow the flag assignments above, which it reads and applies.
        lame.lame_init_params(flags);
    }

    /**
     * Encodes samples of 16-bit PCM and returns the number of MP3 bytes written to mp3buf.
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        // Both channel arrays are read for every sample, so a mono caller still passes a right
        // buffer with at least samples entries.
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            // The int entry point takes the full 32-bit range, so each 16-bit sample moves to the
            // high half: 5000 becomes 327680000 and -1 becomes -65536.
            left[i] = bufferLeft[i] << 16;
            right[i] = bufferRight[i] << 16;
        }
        // The whole of mp3buf is offered as output space.
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Writes what the encoder still holds; returns the number of bytes, 0 once it is empty.
     */
    public static int flush(byte[] mp3buf) {
        // Call once after the last encode and before close.
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public static void close() {
        lame.lame_close(flags);
    }
}
