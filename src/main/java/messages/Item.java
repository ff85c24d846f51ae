package messages;

import java.io.IOException;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

/**
 * The element message of ItemList (its field 1). No code names its fields, so it declares none:
 * everything read is kept as unknown fields and written back unchanged.
 */
public final class Item extends GeneratedMessageLite {
    public static Parser PARSER = new AbstractParser() {
        @Override
        public Item parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new Item(input, extensionRegistry);
        }
    };

    private static final Item DEFAULT_INSTANCE = new Item(ByteString.EMPTY);

    private final ByteString unknownFields;

    private Item(ByteString unknownFields) {
        this.unknownFields = unknownFields;
    }

    private Item(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        ByteString.Output unknownFieldsOutput = ByteString.newOutput();
        CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput, 1);
        try {
            int tag;
            while ((tag = input.readTag()) != 0 && parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
            }
            unknownFieldsCodedOutput.flush();
        } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            unknownFields = unknownFieldsOutput.toByteString();
        }
    }

    public static Item getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Item getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Parser<Item> getParserForType() {
        return PARSER;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public int getSerializedSize() {
        return unknownFields.size();
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        output.writeRawBytes(unknownFields);
    }

    @Override
    public Builder newBuilderForType() {
        return new Builder();
    }

    @Override
    public Builder toBuilder() {
        return new Builder().mergeFrom(this);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Item, Builder> {
        @Override
        public Builder mergeFrom(Item other) {
            return setUnknownFields(getUnknownFields().concat(other.unknownFields));
        }

        @Override
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Item parsed = null;
            try {
                parsed = (Item) PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsed = (Item) e.getUnfinishedMessage();
                throw e;
            } finally {
                if (parsed != null) {
                    mergeFrom(parsed);
                }
            }
            return this;
        }

        @Override
        public Item getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public Item build() {
            return buildPartial();
        }

        @Override
        public Item buildPartial() {
            return new Item(getUnknownFields());
        }

        @Override
        public Builder clone() {
            return new Builder().mergeFrom(buildPartial());
        }
    }
}
