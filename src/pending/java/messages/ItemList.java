package messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Message holding a repeated list of Item as field 1. Once built or parsed, its list is
 * unmodifiable or the shared empty list.
 */
public final class ItemList extends ol.i_2 implements ol.q_2 {
    public static ol.r_2 PARSER = new ol.b_2() {
        @Override
        public ItemList c(ol.e_2 input, ol.g_2 extensionRegistry) throws ol.k_2 {
            return new ItemList(input, extensionRegistry);
        }
    };

    /**
     * Shared empty instance. mergeFrom recognises it by identity and skips it.
     */
    private static final ItemList DEFAULT_INSTANCE = new ItemList(true);

    private int memoizedSerializedSize;
    private byte memoizedIsInitialized;
    private List items;
    private final ol.d_2 unknownFields;

    static {
        DEFAULT_INSTANCE.initFields();
    }

    /**
     * Only used for DEFAULT_INSTANCE; the static block sets its fields.
     */
    private ItemList(boolean noInit) {
        // -1 means "not computed yet" for both memo fields.
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;

        unknownFields = ol.d_2.a;
    }

    private ItemList(ol.e_2 input, ol.g_2 extensionRegistry) throws ol.k_2 {
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
        initFields();

        ol.d_2.b_2 unknownFieldsOutput = ol.d_2.G();
        ol.f_2 unknownFieldsCodedOutput = ol.f_2.I(unknownFieldsOutput, 1);

        int mutableBitField = 0;
        boolean done = false;

        try {
            while (!done) {
                int tag = input.J();
                if (tag == 0) {
                    done = true;
                } else if (tag == 10) {
                    // Bit 1 means items has already been replaced by a fresh ArrayList. Until then
                    // it is the immutable empty list from initFields, which cannot take adds.
                    if ((mutableBitField & 1) != 1) {
                        mutableBitField = mutableBitField | 1;

                        items = new ArrayList();
                    }

                    items.add(input.t(Item.PARSER, extensionRegistry));
                } else if (!p(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                    done = true;
                }
            }
        } catch (ol.k_2 e) {
            // Attaches this partly filled message, so e0 can still merge what was read before the
            // failure.
            throw (e.i(this));
        } catch (IOException e) {
            throw (new ol.k_2(e.getMessage()).i(this));
        } finally {
            // This also runs on failure, so a partial message still exposes a read-only list.
            if ((mutableBitField & 1) == 1) {
                items = Collections.unmodifiableList(items);
            }

            try {
                unknownFieldsCodedOutput.H();
            } catch (IOException e) {

            } finally {
                // unknownFields is final and must be assigned on every path, including after a
                // flush error.
                unknownFields = unknownFieldsOutput.r();
            }

            m();
        }
    }

    private ItemList(ol.i_2.b_2 builder) {
        super(builder);

        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.j();
    }

    public static ItemList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void initFields() {
        items = Collections.emptyList();
    }

    public static ItemList.Builder newBuilder() {
        return ItemList.Builder.create();
    }

    // New empty builder for this message type.
    @Override
    public ItemList.Builder e() {
        return newBuilder();
    }

    public static ItemList.Builder newBuilder(ItemList prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    // Builder prefilled with this message.
    @Override
    public ItemList.Builder f() {
        return newBuilder(this);
    }

    // Whether the message is initialized; the result is memoized.
    @Override
    public final boolean b() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else {
            // With no required fields the message always counts as initialized, and 0 is never
            // stored.
            memoizedIsInitialized = 1;
            return true;
        }
    }

    // Serialized size in bytes; the result is memoized.
    @Override
    public int d() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        } else {
            // The total is cached, so items and unknownFields must not change afterwards.
            int total = 0;

            int index;
            for (index = 0; index < items.size(); ++index) {
                total += ol.f_2.r(1, (ol.p_2) items.get(index));
            }

            int result = total + unknownFields.size();
            memoizedSerializedSize = result;
            return result;
        }
    }

    // Writes every item as field 1, then the unknown fields.
    @Override
    public void h(ol.f_2 output) {
        d();

        for (int index = 0; index < items.size(); ++index) {
            output.c0(1, (ol.p_2) items.get(index));
        }

        output.h0(unknownFields);
    }

    public int getItemsCount() {
        return items.size();
    }

    public List getItemsList() {
        return items;
    }

    /**
     * Bit 1 of bitField0_ means items is a private ArrayList this builder may change in place.
     */
    public static final class Builder extends ol.i_2.b_2 implements ol.q_2 {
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
        public ItemList.Builder clone() {
            // buildPartial freezes the list, so the clone shares it read-only until either side
            // copies on its next add.
            return create().mergeFrom(buildPartial());
        }

        // Builds the message and fails if it is not initialized.
        @Override
        public ItemList a() {
            ItemList result = buildPartial();
            if (result.b()) {
                return result;
            } else {
                throw (ol.a_2.a_3.i(result));
            }
        }

        public ItemList buildPartial() {
            ItemList result = new ItemList(this);

            // Gives the message a read-only view and clears the bit, so a later add copies the
            // list instead of changing the built message.
            if ((bitField0_ & 1) == 1) {
                items = Collections.unmodifiableList(items);
                bitField0_ = bitField0_ & -2;
            }
            result.items = items;

            return result;
        }

        // Merges a message of this type.
        @Override
        public ol.i_2.b_2 k(ol.i_2 other) {
            return mergeFrom((ItemList) other);
        }

        public ItemList.Builder mergeFrom(ItemList other) {
            if (other == ItemList.getDefaultInstance()) {
                return this;
            }

            if (!other.items.isEmpty()) {
                // Adopts other's list without copying. The bit is cleared, so a later add copies
                // it first.
                if (items.isEmpty()) {
                    items = other.items;
                    bitField0_ = bitField0_ & -2;
                } else {
                    ensureItemsIsMutable();
                    items.addAll(other.items);
                }
            }

            l(j().n(other.unknownFields));
            return this;
        }

        // Parses a message from the input and merges it, also when parsing fails part way.
        @Override
        public ItemList.Builder e0(ol.e_2 input, ol.g_2 extensionRegistry) throws ol.k_2 {
            ItemList parsedMessage = null;

            try {
                parsedMessage = (ItemList) ItemList.PARSER.c(input, extensionRegistry);
            } catch (ol.k_2 e) {
                // Takes the partial message from the exception. The finally block merges it before
                // the exception is rethrown.
                parsedMessage = (ItemList) e.a();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }

            return this;
        }

        /**
         * Copy-on-write: copies the list once, then marks it as owned by this builder.
         */
        private void ensureItemsIsMutable() {
            if ((bitField0_ & 1) != 1) {
                items = new ArrayList(items);
                bitField0_ = bitField0_ | 1;
            }
        }
    }
}
