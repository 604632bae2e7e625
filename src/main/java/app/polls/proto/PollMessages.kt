/*
 * Poll payloads nest as follows. PollsListProto and PollEventMessage wrap PollProto, PollProto
 * holds PollOptionProto entries, and each of those holds PollVoteProto entries. CreatePollRequest
 * and VotePollRequest are sent alone. Each adapter's write emits its fields in tag order. Its
 * decode starts every field at a default (empty string, false, 0, null or an empty list) and
 * overwrites it as tags arrive. Repeated fields grow by one element per occurrence of their tag,
 * and tags it does not know are read and dropped, so a newer sender's extra fields do not break
 * decoding.
 */
package app.polls.proto

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import socketproto.MessageAdapter

// The socket service's poll messages (event ids in socketservice.SocketEvent.Polls), encoded as
// protocol buffers through Wire adapters; field numbers are the project's own.

class CreatePollRequest(val question: String, val options: List<String>, val anonymous: Boolean, val hideVotes: Boolean = false) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CreatePollRequest> = object : MessageAdapter<CreatePollRequest>(CreatePollRequest::class) {
            override fun write(writer: ProtoWriter, value: CreatePollRequest) {
                // Each option text becomes its own tag-2 field in list order, so ["Yes", "No"] is
                // written as two tag-2 strings and read back in the same order.
                STRING.encodeWithTag(writer, 1, value.question)
                STRING.asRepeated().encodeWithTag(writer, 2, value.options)
                BOOL.encodeWithTag(writer, 3, value.anonymous)
                BOOL.encodeWithTag(writer, 4, value.hideVotes)
            }

            override fun decode(reader: ProtoReader): CreatePollRequest {
                var question = ""
                val options = mutableListOf<String>()
                var anonymous = false
                var hideVotes = false
                // A scalar tag that appears twice keeps the last value read, because the var is
                // simply overwritten.
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> question = STRING.decode(reader)
                        // Repeated strings arrive one per tag, so each occurrence appends one
                        // option.
                        2 -> options += STRING.decode(reader)
                        3 -> anonymous = BOOL.decode(reader)
                        4 -> hideVotes = BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // A request with no tag 4 decodes with hideVotes false, matching the constructor's
                // default.
                return CreatePollRequest(question, options, anonymous, hideVotes)
            }
        }
    }
}

class VotePollRequest(val pollId: String, val optionIndex: Int) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<VotePollRequest> = object : MessageAdapter<VotePollRequest>(VotePollRequest::class) {
            override fun write(writer: ProtoWriter, value: VotePollRequest) {
                STRING.encodeWithTag(writer, 1, value.pollId)
                // optionIndex is a position in the poll's option list, encoded as a varint.
                INT32.encodeWithTag(writer, 2, value.optionIndex)
            }

            override fun decode(reader: ProtoReader): VotePollRequest {
                var pollId = ""
                var optionIndex = 0
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> pollId = STRING.decode(reader)
                        // A message without tag 2 leaves optionIndex at 0, which reads the same as
                        // a vote for the first option.
                        2 -> optionIndex = INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return VotePollRequest(pollId, optionIndex)
            }
        }
    }
}

/**
 * One voter on an option, carrying the voter's id and display name.
 */
class PollVoteProto(val userId: String, val name: String) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PollVoteProto> = object : MessageAdapter<PollVoteProto>(PollVoteProto::class) {
            override fun write(writer: ProtoWriter, value: PollVoteProto) {
                STRING.encodeWithTag(writer, 1, value.userId)
                STRING.encodeWithTag(writer, 2, value.name)
            }

            override fun decode(reader: ProtoReader): PollVoteProto {
                var userId = ""
                var name = ""
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> userId = STRING.decode(reader)
                        2 -> name = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PollVoteProto(userId, name)
            }
        }
    }
}

/**
 * count is nullable, so a missing count can be told apart from a count of zero.
 */
class PollOptionProto(val text: String, val votes: List<PollVoteProto>, val count: Long?) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PollOptionProto> = object : MessageAdapter<PollOptionProto>(PollOptionProto::class) {
            override fun write(writer: ProtoWriter, value: PollOptionProto) {
                STRING.encodeWithTag(writer, 1, value.text)
                PollVoteProto.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.votes)
                // A null count is skipped by encodeWithTag, so no tag 3 is written. Decoding such
                // an option leaves count null again rather than 0.
                INT64.encodeWithTag(writer, 3, value.count)
            }

            override fun decode(reader: ProtoReader): PollOptionProto {
                var text = ""
                val votes = mutableListOf<PollVoteProto>()
                var count: Long? = null
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> text = STRING.decode(reader)
                        // Each tag-2 field is a length-delimited nested vote, decoded in place by
                        // the vote adapter.
                        2 -> votes += PollVoteProto.ADAPTER.decode(reader)
                        3 -> count = INT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PollOptionProto(text, votes, count)
            }
        }
    }
}

/**
 * The wire form of a poll, with the same fields as the app's Poll model except that the id is
 * called pollId.
 */
class PollProto(
    val pollId: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<PollOptionProto>,
) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PollProto> = object : MessageAdapter<PollProto>(PollProto::class) {
            override fun write(writer: ProtoWriter, value: PollProto) {
                STRING.encodeWithTag(writer, 1, value.pollId)
                STRING.encodeWithTag(writer, 2, value.question)
                BOOL.encodeWithTag(writer, 3, value.anonymous)
                BOOL.encodeWithTag(writer, 4, value.hideVotes)
                STRING.encodeWithTag(writer, 5, value.createdBy)
                // Options are written one nested message per option under tag 6, so option order
                // on the wire follows the list order.
                PollOptionProto.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.options)
            }

            override fun decode(reader: ProtoReader): PollProto {
                var pollId = ""
                var question = ""
                var anonymous = false
                var hideVotes = false
                var createdBy = ""
                val options = mutableListOf<PollOptionProto>()
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> pollId = STRING.decode(reader)
                        2 -> question = STRING.decode(reader)
                        3 -> anonymous = BOOL.decode(reader)
                        4 -> hideVotes = BOOL.decode(reader)
                        5 -> createdBy = STRING.decode(reader)
                        // Options are appended in arrival order. A vote's optionIndex only lines
                        // up with the list if sender and receiver keep this order.
                        6 -> options += PollOptionProto.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PollProto(pollId, question, anonymous, hideVotes, createdBy, options)
            }
        }
    }
}

/** A poll created or updated, as the server broadcasts it to the room. */
class PollEventMessage(val poll: PollProto?) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PollEventMessage> = object : MessageAdapter<PollEventMessage>(PollEventMessage::class) {
            override fun write(writer: ProtoWriter, value: PollEventMessage) {
                // With a null poll nothing is written, and decoding that empty message yields a
                // PollEventMessage whose poll is null.
                PollProto.ADAPTER.encodeWithTag(writer, 1, value.poll)
            }

            override fun decode(reader: ProtoReader): PollEventMessage {
                var poll: PollProto? = null
                // Only tag 1 is known, and a second tag 1 replaces the first poll.
                reader.forEachTag { tag -> if (tag == 1) poll = PollProto.ADAPTER.decode(reader) else reader.readUnknownField(tag) }
                return PollEventMessage(poll)
            }
        }
    }
}

/** The room's polls, the reply to GET_POLLS. */
class PollsListProto(val polls: List<PollProto>) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PollsListProto> = object : MessageAdapter<PollsListProto>(PollsListProto::class) {
            override fun write(writer: ProtoWriter, value: PollsListProto) {
                PollProto.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.polls)
            }

            override fun decode(reader: ProtoReader): PollsListProto {
                val polls = mutableListOf<PollProto>()
                // Every tag-1 field adds one poll, so an empty message decodes to an empty list.
                reader.forEachTag { tag -> if (tag == 1) polls += PollProto.ADAPTER.decode(reader) else reader.readUnknownField(tag) }
                return PollsListProto(polls)
            }
        }
    }
}
