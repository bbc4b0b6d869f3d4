/*
 * Runs a fixed encode-then-decode sequence over WAV files. main feeds two prepared argument arrays
 * through a command switch. Each handler reads the file with WavFile, prints header figures and
 * passes the samples to AudioStegEncoder or AudioStegDecoder. Encoding writes the changed samples
 * back with the header it read, and decoding reads the file that encoding just wrote, so the two
 * steps share only that file name. Any failure calls exitProcess(1), which ends the run at once,
 * so a failed encode also stops the decode.
 */
package com.zaltator.fileprotection.audio

import java.io.File
import kotlin.system.exitProcess

/**
 * handleEncode joins every element from index 3 on with spaces, so this message stays whole as one
 * element.
 */
private val encodeArgs = arrayOf("encode", "sample-15s.wav", "sample-15s-output.wav", "sosat america sosat")

/**
 * Names the output file of encodeArgs, so the decode step reads back what the encode step wrote.
 */
private val decodeArgs = arrayOf("decode", "sample-15s-output.wav")

/**
 * Dispatch uses the lowercased first element, so "Encode" also reaches handleEncode, and the
 * arrays run in list order.
 */
fun main() {
    println("=== Audio Steganography with DCT ===")
    println()
    
    // Run the sample commands in order: encode, then decode
    listOf(encodeArgs, decodeArgs).forEach { args ->
        when (args[0].lowercase()) {
            "encode", "hide" -> handleEncode(args)
            "decode", "extract" -> handleDecode(args)
            "info" -> handleInfo(args)
            "help", "-h", "--help" -> printUsage()
            else -> {
                println("Unknown command: ${args[0]}")
                printUsage()
                // Ends the whole process, so no array after an unknown command runs.
                exitProcess(1)
            }
        }
    }
}

/**
 * Needs at least a command, an input, an output and one message word.
 */
fun handleEncode(args: Array<String>) {
    if (args.size < 4) {
        println("Error: Insufficient arguments for encode command")
        println()
        println("Usage: encode <input.wav> <output.wav> <message>")
        println("   or: encode <input.wav> <output.wav> -f <message_file>")
        exitProcess(1)
    }
    
    val inputFile = args[1]
    val outputFile = args[2]
    // The -f form is taken only when a fifth element exists, and the file path is then args[4].
    val message = if (args.size > 4 && args[3] == "-f") {
        val messageFile = File(args[4])
        if (!messageFile.exists()) {
            println("Error: Message file not found: ${args[4]}")
            exitProcess(1)
        }
        messageFile.readText()
    } else {
        // Rebuilds a message split over several elements: "a", "b", "c" become "a b c".
        args.drop(3).joinToString(" ")
    }
    
    try {
        println("Reading audio file: $inputFile")
        val wavFile = WavFile()
        val (header, audioData) = wavFile.read(inputFile)
        
        println("Audio info:")
        println("  - Channels: ${header.numChannels}")
        println("  - Sample rate: ${header.sampleRate} Hz")
        println("  - Bits per sample: ${header.bitsPerSample}")
        // Divides the sample count by channels and rate: 1,323,000 values, 2 channels and 44,100
        // Hz give 15.00 seconds.
        println("  - Duration: ${"%.2f".format(audioData.size.toDouble() / header.numChannels / header.sampleRate)} seconds")
        println()
        
        val encoder = AudioStegEncoder()
        // With the default 1024-sample blocks, each block holds (512 − 128) / 4 = 96 bits.
        // 1,323,000 samples fill 1292 blocks, or 124,032 bits. Removing the 32-bit length prefix
        // leaves 124,000 bits, which is 15,500 bytes.
        val maxSize = encoder.getMaxMessageSize(audioData.size)
        
        // length counts UTF-16 chars while toByteArray counts UTF-8 bytes, so the two figures
        // differ for non-ASCII text.
        println("Message length: ${message.length} characters (${message.toByteArray().size} bytes)")
        println("Maximum capacity: $maxSize bytes")
        
        // Repeats the encoder's own UTF-8 byte test, so an oversized message ends here with a
        // plain error and exit code 1 rather than the encoder's IllegalArgumentException.
        if (message.toByteArray().size > maxSize) {
            println("Error: Message is too large for this audio file!")
            exitProcess(1)
        }
        
        println()
        println("Encoding message into audio...")
        
        val modifiedAudio = encoder.encode(audioData, message)
        
        println("Writing output file: $outputFile")
        // The header that was read is passed back with the modified samples.
        wavFile.write(outputFile, header, modifiedAudio)
        
        println()
        println("✓ Successfully encoded message into $outputFile")
        println("  Message is now hidden in the audio file using DCT-based steganography")
        
    } catch (e: Exception) {
        println("Error: ${e.message}")
        // Only the encode path prints the stack trace; decode and info print just the message.
        e.printStackTrace()
        exitProcess(1)
    }
}

fun handleDecode(args: Array<String>) {
    if (args.size < 2) {
        println("Error: Insufficient arguments for decode command")
        println()
        println("Usage: decode <input.wav>")
        println("   or: decode <input.wav> -o <output_file>")
        exitProcess(1)
    }
    
    val inputFile = args[1]
    // -o counts only as the third element with a path after it; otherwise the message is only
    // printed.
    val outputFile = if (args.size > 3 && args[2] == "-o") args[3] else null
    
    try {
        println("Reading audio file: $inputFile")
        val wavFile = WavFile()
        val (header, audioData) = wavFile.read(inputFile)
        
        println("Audio info:")
        println("  - Channels: ${header.numChannels}")
        println("  - Sample rate: ${header.sampleRate} Hz")
        println("  - Duration: ${"%.2f".format(audioData.size.toDouble() / header.numChannels / header.sampleRate)} seconds")
        println()
        
        println("Extracting hidden message...")
        
        val decoder = AudioStegDecoder()
        // A fresh decoder with its own defaults; the encode step shares nothing with it but the
        // file.
        val message = decoder.decode(audioData)
        
        println()
        println("✓ Successfully extracted message:")
        println("─".repeat(60))
        println(message)
        println("─".repeat(60))
        
        if (outputFile != null) {
            // Runs after printing, so the message is already on screen if the write fails and the
            // catch below reports the error.
            File(outputFile).writeText(message)
            println()
            println("Message saved to: $outputFile")
        }
        
    } catch (e: Exception) {
        println("Error: ${e.message}")
        println()
        println("Possible reasons:")
        println("  - The audio file does not contain a hidden message")
        println("  - The file has been modified or corrupted")
        println("  - The file was not created with this steganography tool")
        exitProcess(1)
    }
}

fun handleInfo(args: Array<String>) {
    if (args.size < 2) {
        println("Error: Please specify an audio file")
        println()
        println("Usage: info <input.wav>")
        exitProcess(1)
    }
    
    val inputFile = args[1]
    
    try {
        println("Reading audio file: $inputFile")
        val wavFile = WavFile()
        val (header, audioData) = wavFile.read(inputFile)
        
        val encoder = AudioStegEncoder()
        val maxSize = encoder.getMaxMessageSize(audioData.size)
        val duration = audioData.size.toDouble() / header.numChannels / header.sampleRate
        
        println()
        println("Audio File Information:")
        println("─".repeat(60))
        println("File: $inputFile")
        println("Channels: ${header.numChannels}")
        println("Sample rate: ${header.sampleRate} Hz")
        println("Bits per sample: ${header.bitsPerSample}")
        println("Total samples: ${audioData.size}")
        println("Duration: ${"%.2f".format(duration)} seconds")
        println()
        println("Steganography Capacity:")
        println("Maximum message size: $maxSize bytes (${maxSize} characters)")
        println("─".repeat(60))
        
    } catch (e: Exception) {
        println("Error: ${e.message}")
        exitProcess(1)
    }
}

fun printUsage() {
    // trimIndent strips the shared leading indentation and the blank first and last lines, so the
    // text prints flush left.
    println("""
        Usage: audio-steganography <command> [options]
        
        Commands:
          encode <input.wav> <output.wav> <message>
              Hide a message in an audio file
              Example: encode original.wav hidden.wav "Secret message"
              
          encode <input.wav> <output.wav> -f <message_file>
              Hide a message from a file in an audio file
              Example: encode original.wav hidden.wav -f secret.txt
              
          decode <input.wav>
              Extract hidden message from an audio file
              Example: decode hidden.wav
              
          decode <input.wav> -o <output_file>
              Extract message and save to file
              Example: decode hidden.wav -o extracted.txt
              
          info <input.wav>
              Display audio file information and steganography capacity
              Example: info original.wav
              
          help
              Display this help message
        
        Description:
          This tool uses Discrete Cosine Transform (DCT) based steganography
          to hide messages in WAV audio files. The hidden data is embedded in
          the mid-frequency DCT coefficients, making it imperceptible to human
          hearing while maintaining good robustness.
          
        Supported Formats:
          - WAV files (16-bit or 8-bit PCM)
          - Mono or stereo audio
          
        Notes:
          - The output audio quality is nearly identical to the original
          - Larger audio files can hide more data
          - The hidden message is encrypted in the frequency domain
    """.trimIndent())
}
