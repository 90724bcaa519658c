/*
 * Provides shared Jackson mappers for plain JSON, uncompressed Smile binary, and Smile wrapped in
 * LZ4 block or GZIP compression. The compressed variants work through the Smile factory's input
 * and output decorators, which wrap every stream the mapper opens. Callers therefore read and
 * write plain objects while the bytes on the wire stay compressed. All four mappers pass through
 * defMapperSettings, so they share the same lenient settings. Two helpers gzip a byte array and
 * open a gunzipping stream over one.
 */
package com.valmeza.common.json

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.io.IOContext
import com.fasterxml.jackson.core.io.InputDecorator
import com.fasterxml.jackson.core.io.OutputDecorator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.dataformat.smile.SmileFactory
import com.fasterxml.jackson.dataformat.smile.SmileGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import net.jpountz.lz4.LZ4BlockInputStream
import net.jpountz.lz4.LZ4BlockOutputStream
import net.jpountz.lz4.LZ4Factory

import org.apache.commons.io.input.ReaderInputStream
import org.apache.commons.io.output.WriterOutputStream

object Codecs {

    /**
     * Text JSON mapper, with no compression.
     */
    val JSON: ObjectMapper = defMapperSettings(ObjectMapper())

    /**
     * Binary Smile mapper whose output is not compressed.
     */
    val SMILE: ObjectMapper = defMapperSettings(ObjectMapper(SmileFactory()))

    /**
     * Bytes per LZ4 block in each LZ4BlockOutputStream; a 100000-byte Smile payload is written as
     * three full 32768-byte blocks plus one of 1696 bytes.
     */
    const val LZ4_BLOCK_SIZE = 32768
    /**
     * Input must be LZ4 block-framed data as this mapper writes it. Disabling
     * ENCODE_BINARY_AS_7BIT stores binary fields as raw bytes rather than expanding them to 7-bit
     * form.
     */
    val LZ4_SMILE: ObjectMapper = defMapperSettings(JsonMapper.builder(SmileFactory.builder()
            .disable(SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT)
            .inputDecorator(object : InputDecorator() {
                override fun decorate(ctxt: IOContext, inputStream: InputStream): InputStream {
                    return LZ4BlockInputStream(inputStream)
                }

                // Only the slice from offset to offset+length is decompressed, not the whole
                // array.
                override fun decorate(ctxt: IOContext, src: ByteArray, offset: Int, length: Int): InputStream {
                    return LZ4BlockInputStream(ByteArrayInputStream(src, offset, length))
                }

                // Character input is turned back into bytes as UTF-8, decompressed, then read
                // again as characters, mirroring the Writer decorator below.
                override fun decorate(ctxt: IOContext, reader: Reader): Reader {
                    return InputStreamReader(LZ4BlockInputStream(ReaderInputStream.builder()
                            .setCharset(UTF_8)
                            .setReader(reader).get()))
                }
            })
            .outputDecorator(object : OutputDecorator() {
                // fastestInstance picks the quickest LZ4 implementation available at runtime; data
                // waits in the block buffer until it fills, or until flush or close.
                override fun decorate(ctxt: IOContext, out: OutputStream): OutputStream {
                    return LZ4BlockOutputStream(out, LZ4_BLOCK_SIZE, LZ4Factory.fastestInstance().fastCompressor())
                }

                // Compressed bytes go to the character sink through a UTF-8 WriterOutputStream, so
                // the Writer receives the compressed form, not the Smile text.
                override fun decorate(ctxt: IOContext, writer: Writer): Writer {
                    val os = WriterOutputStream.builder()
                            .setCharset(UTF_8)
                            .setWriter(writer).get()

                    return OutputStreamWriter(LZ4BlockOutputStream(os, LZ4_BLOCK_SIZE, LZ4Factory.fastestInstance().fastCompressor()))
                }
            }).build()).build())

    /**
     * Same structure as LZ4_SMILE, but uses GZIP streams, so input must be gzip data written this
     * way.
     */
    val GZIP_SMILE: ObjectMapper = defMapperSettings(JsonMapper.builder(SmileFactory.builder()
            .disable(SmileGenerator.Feature.ENCODE_BINARY_AS_7BIT)
            .inputDecorator(object : InputDecorator() {
                // GZIPInputStream reads the gzip header in its constructor, so empty or non-gzip
                // input fails here with an IOException.
                override fun decorate(ctxt: IOContext, inputStream: InputStream): InputStream {
                    return GZIPInputStream(inputStream)
                }

                override fun decorate(ctxt: IOContext, src: ByteArray, offset: Int, length: Int): InputStream {
                    return GZIPInputStream(ByteArrayInputStream(src, offset, length))
                }

                override fun decorate(ctxt: IOContext, reader: Reader): Reader {
                    return InputStreamReader(GZIPInputStream(ReaderInputStream.builder()
                            .setCharset(UTF_8)
                            .setReader(reader).get()), UTF_8)
                }
            })
            .outputDecorator(object : OutputDecorator() {
                // The gzip trailer is written only when this stream is finished or closed.
                override fun decorate(ctxt: IOContext, out: OutputStream): OutputStream {
                    return GZIPOutputStream(out)
                }

                override fun decorate(ctxt: IOContext, writer: Writer): Writer {
                    val os = WriterOutputStream.builder()
                            .setCharset(UTF_8)
                            .setWriter(writer).get()

                    return OutputStreamWriter(GZIPOutputStream(os))
                }
            }).build()).build())

    /**
     * Configures the given mapper and returns it. Unknown JSON fields are ignored, and beans with
     * no properties are written as {} instead of failing. Null fields are omitted and dates are
     * written as ISO strings. Deserialized dates keep their own offset rather than being shifted
     * to the context time zone.
     */
    private fun defMapperSettings(
            mapper: ObjectMapper) =
            mapper
                    .registerKotlinModule()
                    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                    .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)

    /**
     * Decompression is lazy: bytes are inflated as the caller reads, but a bad header fails at
     * once.
     */
    fun ungzip(array: ByteArray): InputStream {
        return GZIPInputStream(ByteArrayInputStream(array))
    }

    fun gzip(array: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        val gos = GZIPOutputStream(baos)
        gos.write(array)
        // close must come before toByteArray, because close writes the last deflated data and the
        // gzip trailer.
        gos.close()
        println("array" + array.size + " --> baos: " + baos.size())
        return baos.toByteArray()
    }
}
