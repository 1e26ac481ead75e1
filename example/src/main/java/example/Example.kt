/*
 * Uses the SDK as an app does: downloads a model from the model server stand-in, loads it, asks
 * it one question, prints the reply as it streams and then its finish reason, and prints the chat
 * as JSON. The engine stand-in answers by repeating the question.
 */
package example

import ai.liquid.leap.generationOptions
import ai.liquid.leap.gson.LeapGson
import ai.liquid.leap.gson.registerLeapAdapters
import ai.liquid.leap.manifest.LeapDownloader
import ai.liquid.leap.manifest.LeapDownloaderConfig
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessageContent
import ai.liquid.leap.modelLoadingOptions
import com.google.gson.GsonBuilder
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer

fun main(): Unit = runBlocking {
    val work = Files.createTempDirectory("leap-example").toFile()
    val served = File(work, "served/lfm2-350m").apply { mkdirs() }
    File(served, "model.gguf").writeText("the weights of a model")
    File(served, "q4_k_m.json").writeText("""{"loadTimeParameters": {"type": "text-to-text", "model": "model.gguf"}}""")

    ModelServer.start(served.parentFile).use { server ->
        val downloader = LeapDownloader(LeapDownloaderConfig(saveDir = File(work, "models").path, baseUrl = server.url))
        val runner = downloader.loadModel("lfm2-350m", "q4_k_m", modelLoadingOptions { contextSize = 4096 })

        val question = ChatMessage(ChatMessage.Role.USER, listOf(ChatMessageContent.Text("Hello there, small model!")))
        print("Reply: ")
        val (reply, finishReason) = runner.generateResponse(listOf(question), generationOptions { temperature = 0.3f }) {
            print(it)
        }
        println()
        println("Finish reason: $finishReason")
        val gson = GsonBuilder().registerLeapAdapters().setPrettyPrinting().create()
        println(gson.toJson(listOf(question, reply), LeapGson.messageListTypeToken.type))
        runner.unload()
    }
    work.deleteRecursively()
}
