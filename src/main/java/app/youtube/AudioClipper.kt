/*
 * Cuts the span from startMs to endMs out of the first audio track of a file and writes it,
 * re-encoded as AAC, into an MPEG-4 file. A MediaExtractor feeds compressed samples to a decoder,
 * the decoded PCM is copied into an AAC encoder, and the encoded frames go to a MediaMuxer, all
 * driven by one polling loop. Each stage passes end of stream on to the next, and the loop stops
 * when the encoder emits it.
 */
package app.youtube

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File

class AudioClipper {
    fun clipAudio(inputFile: File, outputFile: File, startMs: Long, endMs: Long) {
        val TAG = "YouTubeScreen NativeMediaWrapper"

        Log.i(TAG, "clipAudio start: input=${inputFile.path}, output=${outputFile.path}, startMs=$startMs, endMs=$endMs")

        // This is thrown before the try block, so a missing input reaches the caller, while every
        // later failure is only logged.
        if (!inputFile.exists()) {
            val err = IllegalArgumentException("Input file does not exist: ${inputFile.path}")
            throw err
        }

        // Ensure parent folder exists
        outputFile.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }

        // These are nullable so that the finally block releases only the components that were
        // assigned before a failure.
        var extractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        // This guards the muxer stop call, because MediaMuxer.stop throws if start was never
        // called.
        var muxerStarted = false

        try {
            // Components are only tracked for cleanup once they are fully set up
            val newExtractor = MediaExtractor()
            newExtractor.setDataSource(inputFile.path)
            extractor = newExtractor

            // Picks the lowest-index track whose MIME type starts with audio/; if there is none,
            // first throws and the catch block logs the failure.
            val audioTrack = (0 until extractor.trackCount).first { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            val inputFormat = extractor.getTrackFormat(audioTrack)
            extractor.selectTrack(audioTrack)
            // Times are in microseconds: startMs 1500 seeks near 1,500,000 µs and lands on the
            // closest sync sample, which may lie before or after the requested start.
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            // Decoder
            val newDecoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
            newDecoder.configure(inputFormat, null, null, 0)
            newDecoder.start()
            decoder = newDecoder

            // Encoder to AAC
            val outputFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
            ).apply {
                // The encoder keeps the input's sample rate and channel count, using AAC Low
                // Complexity at 128,000 bits per second.
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            }
            val newEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            newEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            newEncoder.start()
            encoder = newEncoder

            // The track is added later, on the first encoded frame, because encoder.outputFormat
            // is read only once encoded data exists.
            muxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val bufferInfo = MediaCodec.BufferInfo()

            val decBufferInfo = MediaCodec.BufferInfo()
            // Holds a decoder output index whose data could not yet be copied to the encoder;
            // decBufferInfo still describes it, because no new dequeue overwrites it.
            var pendingDecIndex = -1
            var trackIndex = -1
            var sawInputEOS = false
            var sawDecoderEOS = false
            var sawOutputEOS = false

            // Each pass does one step of each stage: feed the decoder, move one decoded buffer to
            // the encoder, and drain one encoded buffer.
            while (!sawOutputEOS) {
                // Feed decoder
                if (!sawInputEOS) {
                    // 10_000 is a 10 ms timeout; a negative index means no buffer was free, and
                    // the step is retried on the next pass.
                    val inputIndex = decoder.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val buffer = decoder.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(buffer, 0)
                        val presentationTimeUs = extractor.sampleTime

                        // A negative size marks the end of the track; with endMs 5000, a sample at
                        // 5,020,000 µs also ends input because it exceeds 5,000,000.
                        if (sampleSize >= 0 && presentationTimeUs <= endMs * 1000) {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0)
                            extractor.advance()
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEOS = true
                        }
                    }
                }

                // Get a frame from decoder, feed encoder
                if (!sawDecoderEOS) {
                    val decIndex = if (pendingDecIndex >= 0) pendingDecIndex else decoder.dequeueOutputBuffer(decBufferInfo, 10_000)
                    if (decIndex >= 0) {
                        val outputBufferEnc = decoder.getOutputBuffer(decIndex)!!
                        val outputEOS = decBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0

                        // Encode PCM
                        val encInputIndex = encoder.dequeueInputBuffer(10_000)
                        if (encInputIndex >= 0) {
                            val encInputBuffer = encoder.getInputBuffer(encInputIndex)!!
                            encInputBuffer.clear()
                            outputBufferEnc.position(decBufferInfo.offset)
                            outputBufferEnc.limit(decBufferInfo.offset + decBufferInfo.size)
                            encInputBuffer.put(outputBufferEnc)
                            // Passing the decoder's flags forwards its end-of-stream mark, which
                            // later ends the loop through the encoder's output.
                            encoder.queueInputBuffer(encInputIndex, 0, decBufferInfo.size, decBufferInfo.presentationTimeUs, decBufferInfo.flags)
                            // Released once copied so the decoder can reuse the buffer.
                            decoder.releaseOutputBuffer(decIndex, false)
                            pendingDecIndex = -1

                            if (outputEOS) {
                                sawDecoderEOS = true
                            }
                        } else {
                            // Kept until the encoder has a free input buffer on a later pass.
                            pendingDecIndex = decIndex
                        }
                    }
                }

                // Get encoded frames from encoder, write to muxer
                val encOutIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000)
                when {
                    encOutIndex >= 0 -> {
                        val encOutputBuffer = encoder.getOutputBuffer(encOutIndex)!!
                        // Empty buffers, such as a bare end-of-stream marker, are released without
                        // being written.
                        if (bufferInfo.size > 0) {
                            if (!muxerStarted) {
                                // Runs once, on the first non-empty frame, because addTrack must
                                // come before start and start can happen only once.
                                trackIndex = muxer.addTrack(encoder.outputFormat)
                                muxer.start()
                                muxerStarted = true
                            }
                            encOutputBuffer.position(bufferInfo.offset)
                            encOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(trackIndex, encOutputBuffer, bufferInfo)
                        }
                        encoder.releaseOutputBuffer(encOutIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            sawOutputEOS = true
                        }
                    }
                    encOutIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> { /* no output available yet */ }
                    encOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        Log.i(TAG, "Encoder output format changed: ${encoder.outputFormat}")
                    }
                }
            }

            // Integer division rounds down, so 2,500 bytes reports 2 KB.
            Log.i(TAG, "clipAudio complete: ${outputFile.path}, size=${outputFile.length()/1024} KB")

        } catch (e: Exception) {
            // Failures end here without being rethrown, so the caller cannot tell a failed clip
            // from a finished one.
            SentryLogcatAdapter.e(TAG, "clipAudio failed", e)
        } finally {
            // Each component is freed only if it was assigned, and the codecs are stopped before
            // they are released.
            extractor?.release()
            decoder?.stop()
            decoder?.release()
            encoder?.stop()
            encoder?.release()
            if (muxerStarted) muxer?.stop()
            muxer?.release()
        }
    }

    companion object
}
