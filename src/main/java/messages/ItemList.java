/*
 * Protobuf-lite message holding one repeated field, a list of Item messages under field number 1.
 * Bytes come in through PARSER, whose stream constructor reads tags until end of input and sets
 * aside unrecognized fields to write back out. A message is built in the Builder by merging other
 * messages or streams, and buildPartial hands the list over. Builder and constructor each keep a
 * bit that is set only while they own a private mutable ArrayList; appending after a shared list
 * is adopted first copies it. Sizes and the initialized flag are computed once and cached.
 */
package messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ItemList extends GeneratedMessageLite implements MessageLiteOrBuilder {
    /**
     * Each parse goes through the stream constructor; a failure carries the partly read message
     * inside the exception.
     */
    public static Parser PARSER = new AbstractParser() {
        @Override
        public ItemList parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new ItemList(input, extensionRegistry);
        }
    };

    /**
     * Built without initFields, so the static block must run initFields; otherwise its items stay
     * null and getItemsCount on the default instance throws.
     */
    private static final ItemList DEFAULT_INSTANCE = new ItemList(true);

    /**
     * -1 means not yet computed; getSerializedSize fills it on first call.
     */
    private int memoizedSerializedSize;
    /**
     * -1 unknown, 0 not initialized, 1 initialized; the code here only ever stores 1.
     */
    private byte memoizedIsInitialized;
    private List items;
    /**
     * Raw bytes of fields this type does not know, kept so writeTo emits them again.
     */
    private final ByteString unknownFields;

    static {
        DEFAULT_INSTANCE.initFields();
    }

    /**
     * Leaves items null; the static block fills it for DEFAULT_INSTANCE.
     */
    private ItemList(boolean noInit) {
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;

        unknownFields = ByteString.EMPTY;
    }

    private ItemList(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
        initFields();

        ByteString.Output unknownFieldsOutput = ByteString.newOutput();
        CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput, 1);

        // Bit 1 is set once this message has replaced the shared empty list with its own
        // ArrayList.
        int mutableBitField = 0;
        boolean done = false;

        try {
            while (!done) {
                int tag = input.readTag();
                // A tag of 0 marks end of input.
                if (tag == 0) {
                    done = true;
                } else if (tag == 10) {
                    // Only the first occurrence allocates a list; three Item entries in the stream
                    // end up in one list of size 3.
                    if ((mutableBitField & 1) != 1) {
                        mutableBitField = mutableBitField | 1;

                        items = new ArrayList();
                    }

                    items.add(input.readMessage(Item.PARSER, extensionRegistry));
                } else if (!parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                    done = true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches this partly filled message, so mergeFrom can still merge what was read before the
            // failure.
            throw (e.setUnfinishedMessage(this));
        } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
        } finally {
            // Runs in finally, so even an unfinished message attached to an exception holds an
            // unmodifiable list.
            if ((mutableBitField & 1) == 1) {
                items = Collections.unmodifiableList(items);
            }

            // unknownFields is assigned in the inner finally, so it is set whether or not flush
            // throws.
            try {
                unknownFieldsCodedOutput.flush();
            } catch (IOException e) {

            } finally {
                unknownFields = unknownFieldsOutput.toByteString();
            }

            makeExtensionsImmutable();
        }
    }

    /**
     * items is filled afterwards by the builder's buildPartial.
     */
    private ItemList(GeneratedMessageLite.Builder builder) {
        super(builder);

        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.getUnknownFields();
    }

    public static ItemList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public ItemList getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    private void initFields() {
        // Every fresh message starts with the shared empty list, not null, so size and iteration
        // work.
        items = Collections.emptyList();
    }

    public static ItemList.Builder newBuilder() {
        return ItemList.Builder.create();
    }

    // New empty builder for this message type.
    @Override
    public ItemList.Builder newBuilderForType() {
        return newBuilder();
    }

    /**
     * Copies the prototype by merging it into an empty builder.
     */
    public static ItemList.Builder newBuilder(ItemList prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    // Builder prefilled with this message.
    @Override
    public ItemList.Builder toBuilder() {
        return newBuilder(this);
    }

    // Whether the message is initialized; the result is memoized.
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else {
            memoizedIsInitialized = 1;
            return true;
        }
    }

    // Serialized size in bytes; the result is memoized.
    @Override
    public int getSerializedSize() {
        // Example: an item whose own size is 5 costs 1 tag byte, 1 length byte and 5 bytes, so 7;
        // two such items and no unknown fields give 14.
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            int total = 0;

            int index;
            for (index = 0; index < items.size(); ++index) {
                total += CodedOutputStream.computeMessageSize(1, (MessageLite) items.get(index));
            }

            int result = total + unknownFields.size();
            memoizedSerializedSize = result;
            return result;
        }
    }

    // Writes every item as field 1, then the unknown fields.
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fills the size caches first; each item's size is needed again for its length prefix.
        getSerializedSize();

        for (int index = 0; index < items.size(); ++index) {
            output.writeMessage(1, (MessageLite) items.get(index));
        }

        output.writeRawBytes(unknownFields);
    }

    public int getItemsCount() {
        return items.size();
    }

    /**
     * On every path here the list is unmodifiable or the shared empty list, so callers cannot
     * change it.
     */
    public List getItemsList() {
        return items;
    }

    public static final class Builder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        /**
         * Bit 1 is set only while items is a builder-owned ArrayList that may be appended to.
         */
        private int bitField0_;
        private List items;

        private Builder() {
            items = Collections.emptyList();
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
        }

        private static ItemList.Builder create() {
            return new ItemList.Builder();
        }

        @Override
        public ItemList getDefaultInstanceForType() {
            return ItemList.getDefaultInstance();
        }

        // No required fields, so a builder is always initialized.
        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public ItemList.Builder clone() {
            // buildPartial freezes the list, so the clone shares it until its next append copies
            // it.
            return create().mergeFrom(buildPartial());
        }

        // Builds the message and fails if it is not initialized.
        @Override
        public ItemList build() {
            ItemList result = buildPartial();
            if (result.isInitialized()) {
                return result;
            } else {
                throw (AbstractMessageLite.Builder.newUninitializedMessageException(result));
            }
        }

        public ItemList buildPartial() {
            ItemList result = new ItemList(this);

            // The message gets an unmodifiable view and the bit is cleared, so a later append in
            // this builder copies the list rather than changing the built message.
            if ((bitField0_ & 1) == 1) {
                items = Collections.unmodifiableList(items);
                bitField0_ = bitField0_ & -2;
            }
            result.items = items;

            return result;
        }

        // Merges a message of this type.
        @Override
        public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite other) {
            return mergeFrom((ItemList) other);
        }

        public ItemList.Builder mergeFrom(ItemList other) {
            // Merging the default instance adds nothing, so it returns early.
            if (other == ItemList.getDefaultInstance()) {
                return this;
            }

            if (!other.items.isEmpty()) {
                // An empty builder adopts the other list without copying; e.g. merging two items,
                // then three more, copies into one new ArrayList of 5 on the second merge.
                if (items.isEmpty()) {
                    items = other.items;
                    bitField0_ = bitField0_ & -2;
                } else {
                    ensureItemsIsMutable();
                    items.addAll(other.items);
                }
            }

            // Unknown fields accumulate in merge order.
            setUnknownFields(getUnknownFields().concat(other.unknownFields));
            return this;
        }

        // Parses a message from the input and merges it, also when parsing fails part way.
        @Override
        public ItemList.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            ItemList parsedMessage = null;

            try {
                parsedMessage = (ItemList) ItemList.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The finally block still merges whatever was read before the failure, then the
                // exception is rethrown.
                parsedMessage = (ItemList) e.getUnfinishedMessage();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }

            return this;
        }

        /**
         * Copy on write: the list is copied only when the builder does not already own it.
         */
        private void ensureItemsIsMutable() {
            if ((bitField0_ & 1) != 1) {
                items = new ArrayList(items);
                bitField0_ = bitField0_ | 1;
            }
        }
    }
}
