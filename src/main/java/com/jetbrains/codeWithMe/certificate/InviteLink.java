package com.jetbrains.codeWithMe.certificate;

import com.jetbrains.codeWithMe.model.ReflectionHandles;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InviteLink {
    public InviteLink(String link) throws Exception {
        this(link, false);
    }

    public InviteLink(String link, boolean ignoreSignature) throws Exception {
        try {
            long key = 115938870491267L;
            boolean flag = FeatureFlags.h();
            rawLink = link;

            String[] tokens = link.split(SEPARATOR);
            if (tokens.length != 4) {
                throw new LinkException(decodeString(-523231440 + -(char) -2162, -523362510 - -(char) -4296, (int) key));
            }

            String jsonString = decodeLinkPayload(tokens[1], tokens[2], tokens[3], ignoreSignature);
            JsonElement element = Json.Default.parseToJsonElement(jsonString);
            boolean valid = element instanceof JsonObject;
            if (flag) {
                if (!valid) {
                    throw new LinkException(decodeString(-523231440 + -(char) -2163, 523231440 + (char) -21512, (int) key));
                }
                payload = (JsonObject) element;
                // the link's first token has to match a value read from the payload
                Object[] versionArgs = ReflectionHandles.noArgs();
                Method versionMethod = ReflectionHandles.method(-293811368704491957L, key);
                String version;
                try {
                    version = (String) versionMethod.invoke(this, versionArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                valid = tokens[0].equals(version);
            } else {
                payload = null;
            }
            if (!valid) {
                throw new LinkException(decodeString(-523231440 + -(char) -2160, 523231440 + (char) -22096, (int) key));
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static InviteLink matchLink(String link, Iterable<String> hostNames) {
        try {
            long key = 82815761577164L;
            boolean flag = FeatureFlags.h();
            try {
                if (link != null) {
                    Object[] collectArgs = ReflectionHandles.args(hostNames, new HashSet<String>());
                    Method collect = ReflectionHandles.method(-602396579197970721L, key);
                    Object collected;
                    try {
                        collected = collect.invoke(null, collectArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    HashSet<String> hosts = (HashSet<String>) collected;
                    if (!hosts.isEmpty()) {
                        InviteLink inviteLink = new InviteLink(link);
                        for (String name : inviteLink.getNames()) {
                            if (!flag) {
                                return null;
                            }
                            if (hosts.contains(name)) {
                                return inviteLink;
                            }
                        }
                        return null;
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public String getRawLink() {
        return rawLink;
    }

    // the payload's value that the link's first token has to match
    private @Nullable String getVersion() {
        return versionGetter.apply(payload);
    }

    public @Nullable String getToken() {
        try {
            long key = 95866607353547L;
            return (String) ((Function) ReflectionHandles.field(-4775158637554011436L, key).get(null)).apply(payload);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getHost() {
        try {
            long key = 11099493341484L;
            return (String) ((Function) ReflectionHandles.field(-7323723664992008668L, key).get(null)).apply(payload);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getTitle() {
        try {
            long key = 126952941342327L;
            return (String) ((Function) ReflectionHandles.field(-3673168522015206286L, key).get(null)).apply(payload);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getUrl() {
        try {
            long key = 124370796217381L;
            return (String) ((Function) ReflectionHandles.field(528078531623187495L, key).get(null)).apply(payload);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getUser() {
        try {
            long key = 72312233754056L;
            return (String) ((Function) ReflectionHandles.field(9131576997502126295L, key).get(null)).apply(payload);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public boolean isEnabled() {
        try {
            long key = 27118329433127L;
            return Boolean.TRUE.equals(((Function) ReflectionHandles.field(-8118066576026463311L, key).get(null)).apply(payload));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public boolean isActive() {
        try {
            long key = 10052879483651L;
            return Boolean.TRUE.equals(((Function) ReflectionHandles.field(-9191546058018896694L, key).get(null)).apply(payload));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getStatus() {
        try {
            long key = 64802516630079L;
            return (String) ((Function) ReflectionHandles.field(-482626521417663748L, key).get(null)).apply(payload);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getLabel() {
        try {
            long key = 111725375092192L;
            return (String) ((Function) ReflectionHandles.field(8544158994971719704L, key).get(null)).apply(payload);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public int getCount() {
        try {
            long key = 90332431543261L;
            boolean flag = FeatureFlags.h();
            Integer num = (Integer) ((Function) ReflectionHandles.field(7543421698156646924L, key).get(null)).apply(payload);
            if (flag) {
                if (num == null) {
                    return 0;
                }
            }
            return num;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @NotNull Iterable<String> getNames() {
        try {
            long key = 132361066893908L;
            Iterable hosts = (Iterable) ((Function) ReflectionHandles.field(-3375623814846794512L, key).get(null)).apply(payload);
            Object[] transformArgs = ReflectionHandles.args(hosts, ReflectionHandles.field(-3375708262532792448L, key).get(null));
            Method transform = ReflectionHandles.method(-3375463238416580844L, key);
            Object transformed;
            try {
                transformed = transform.invoke(null, transformArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] filterArgs = ReflectionHandles.args(transformed, (Predicate<String>) Objects::nonNull);
            Method filter = ReflectionHandles.method(-3375544443862373700L, key);
            try {
                return (Iterable<String>) filter.invoke(null, filterArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable LocalDate getDate(String name) {
        try {
            long key = 131273537888701L;
            Function getter = (Function) ReflectionHandles.field(2506651303295669534L, key).get(null);
            Map<String, JsonElement> entry = findEntry(name);
            return (LocalDate) getter.apply(entry);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable LocalDate getExpiry(String textField) {
        try {
            long key = 11009123307502L;
            Function getter = (Function) ReflectionHandles.field(5519882577780492135L, key).get(null);
            Map<String, JsonElement> entry = findEntry(textField);
            return (LocalDate) getter.apply(entry);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public boolean isFlagSet(String name) {
        try {
            long key = 82712358738880L;
            Boolean expected = Boolean.TRUE;
            Function getter = (Function) ReflectionHandles.field(-2831489901265320555L, key).get(null);
            Map<String, JsonElement> entry = findEntry(name);
            return expected.equals(getter.apply(entry));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public boolean isExpired(String text) {
        try {
            long key = 91823007876132L;
            boolean flag = FeatureFlags.h();
            Map<String, JsonElement> entry = findEntry(text);
            Object expiry = entry;
            if (flag) {
                if (entry.isEmpty()) {
                    return true;
                }
                expiry = ((Function) ReflectionHandles.field(5138842973053602989L, key).get(null)).apply(entry);
            }
            LocalDate expiration = (LocalDate) expiry;
            LocalDate today = expiration;
            if (flag) {
                if (expiration == null) {
                    return false;
                }
                today = LocalDate.now();
            }
            boolean expired = expiration.isBefore(today);
            if (!flag) {
                return expired;
            }
            if (!expired) {
                return false;
            }
            // the entry stays valid for the count's number of extra days
            return expiration.plusDays(1 + getCount()).isBefore(today);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public int getIntField(String name) {
        long key = 13944738326508L;
        boolean flag = FeatureFlags.N();
        try {
            String value = getFieldValue(name, decodeString(1020511020 - 19038, -1020511020 - -(char) -18714, (int) key));
            if (!flag) {
                if (value == null) {
                    return -1;
                }
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public @Nullable Boolean getBooleanField(String name) {
        try {
            long key = 59017694951634L;
            Map<String, JsonElement> entry = findEntry(name);
            Map section = (Map) ((Function) ReflectionHandles.field(4298520034603934626L, key).get(null)).apply(entry);
            boolean flag = FeatureFlags.N();
            String value = (String) ((Function) ReflectionHandles.field(4298594987888190162L, key).get(null)).apply(section);
            if (!flag) {
                if (value == null) {
                    return null;
                }
            }
            return Boolean.parseBoolean(value);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getStringField(String name) {
        try {
            long key = 63132434331470L;
            Map<String, JsonElement> entry = findEntry(name);
            Map stringsSection = (Map) ((Function) ReflectionHandles.field(8375400032292826174L, key).get(null)).apply(entry);
            return (String) ((Function) ReflectionHandles.field(8375512478712348295L, key).get(null)).apply(stringsSection);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public @Nullable String getFieldValue(String name, String sectionName) {
        try {
            long key = 136463641235874L;
            boolean flag = FeatureFlags.h();
            Function nameGetter;
            String sectionKey = decodeString(354675420 - 23637, -354675420 - -5689, (int) key);
            if (flag && sectionKey.equals(sectionName)) {
                nameGetter = (Function) ReflectionHandles.field(5968535777629229550L, key).get(null);
            } else {
                if (flag) {
                    sectionKey = sectionName;
                }
                nameGetter = stringExtractor(sectionKey);
            }
            Function sectionExtractor = (Function) ReflectionHandles.field(5969275580801469138L, key).get(null);
            Map<String, JsonElement> entry = findEntry(name);
            return (String) nameGetter.apply((Map) sectionExtractor.apply(entry));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private @NotNull Map<String, JsonElement> findEntry(String name) {
        try {
            long key = 113234563453363L;
            boolean flag = FeatureFlags.h();
            Iterator it = ((Iterable) ((Function) ReflectionHandles.field(5962905113961215767L, key).get(null)).apply(payload)).iterator();
            while (it.hasNext()) {
                Map<String, JsonElement> map = (Map) it.next();
                if (!flag || name.equals(((Function) ReflectionHandles.field(5962780912143842407L, key).get(null)).apply(map))) {
                    return map;
                }
                if (!flag) {
                    break;
                }
            }
            return Collections.emptyMap();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private static String decodeLinkPayload(String encodedPayload, String encodedSignature, String encodedCertificate, boolean ignoreSignature) throws Exception {
        try {
            long key = 82499369341731L;
            boolean flag = FeatureFlags.N();
            SignatureVerifier verifier = new SignatureVerifier();
            PkixPathBuilder codec;
            if (ignoreSignature) {
                codec = (PkixPathBuilder) ReflectionHandles.field(-8048243049850435756L, key).get(null);
                if (flag) {
                    codec = (PkixPathBuilder) ReflectionHandles.field(-8048291036062568833L, key).get(null);
                }
            } else {
                codec = (PkixPathBuilder) ReflectionHandles.field(-8048291036062568833L, key).get(null);
            }

            Object[] certificateArgs = ReflectionHandles.args(encodedCertificate);
            Method decodeCertificate = ReflectionHandles.method(-8048689304181123200L, key);
            byte[] certificateBytes;
            try {
                certificateBytes = (byte[]) decodeCertificate.invoke(null, certificateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] compileArgs = ReflectionHandles.args(certificateBytes, Collections.emptySet(), false);
            Method compile = ReflectionHandles.method(-7929809347668035643L, key);
            FeatureFlags builtPath;
            try {
                builtPath = (FeatureFlags) compile.invoke(codec, compileArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] certificateGetterArgs = ReflectionHandles.noArgs();
            Method getCertificate = ReflectionHandles.method(-7930140723999556538L, key);
            Object certificate;
            try {
                certificate = getCertificate.invoke(builtPath, certificateGetterArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] keyArgs = ReflectionHandles.noArgs();
            Method getPublicKey = ReflectionHandles.method(-8054521872771275451L, key);
            Object publicKey;
            try {
                publicKey = getPublicKey.invoke(certificate, keyArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] initArgs = ReflectionHandles.args(publicKey);
            Method initVerify = ReflectionHandles.method(-8048710696036879589L, key);
            try {
                initVerify.invoke(verifier, initArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] payloadArgs = ReflectionHandles.args(encodedPayload);
            Method decodePayload = ReflectionHandles.method(-8048689304181123200L, key);
            byte[] payloadBytes;
            try {
                payloadBytes = (byte[]) decodePayload.invoke(null, payloadArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] updateArgs = ReflectionHandles.args(payloadBytes, 0, payloadBytes.length);
            Method update = ReflectionHandles.method(-8048496994540348578L, key);
            try {
                update.invoke(verifier, updateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] signatureArgs = ReflectionHandles.args(encodedSignature);
            Method decodeSignature = ReflectionHandles.method(-8048689304181123200L, key);
            byte[] signatureBytes;
            try {
                signatureBytes = (byte[]) decodeSignature.invoke(null, signatureArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] verifyArgs = ReflectionHandles.args(signatureBytes);
            Method verify = ReflectionHandles.method(-8048577491027070934L, key);
            boolean verified;
            try {
                verified = (Boolean) verify.invoke(verifier, verifyArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            if (verified) {
                return new String(payloadBytes, StandardCharsets.UTF_8);
            }
            throw new LinkException(decodeString(-1637588580 - -(char) -5525, 1637457510 + (char) -4039, (int) key));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private static Function<Map<String, JsonElement>, Integer> intExtractor(String name) {
        return fieldExtractor(name, (Function<JsonElement, Integer>) element -> {
            boolean flag = FeatureFlags.N();
            if (!flag) {
                if (!(element instanceof JsonPrimitive)) {
                    return null;
                }
            }
            JsonPrimitive primitive = (JsonPrimitive) element;
            int num = primitive.isString() ? 1 : 0;
            if (!flag) {
                if (num != 0) {
                    return null;
                }
                try {
                    num = Integer.parseInt(primitive.getContent());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return num;
        });
    }

    private static Function<Map<String, JsonElement>, String> stringExtractor(String name) {
        return fieldExtractor(name, (Function<JsonElement, String>) element -> {
            boolean flag = FeatureFlags.h();
            boolean accepted = element instanceof JsonPrimitive;
            if (flag) {
                if (!accepted) {
                    return null;
                }
                accepted = ((JsonPrimitive) element).isString();
            }
            if (!accepted) {
                return null;
            }
            return ((JsonPrimitive) element).getContent();
        });
    }

    private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String name) {
        return fieldExtractor(name, (Function<JsonElement, Boolean>) element -> {
            boolean flag = FeatureFlags.h();
            if (flag) {
                if (!(element instanceof JsonPrimitive)) {
                    return null;
                }
            }
            JsonPrimitive primitive = (JsonPrimitive) element;
            boolean value = primitive.isString();
            if (flag) {
                if (value) {
                    return null;
                }
                value = Boolean.parseBoolean(primitive.getContent());
            }
            return value;
        });
    }

    private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String name) {
        return fieldExtractor(name, (Function<JsonElement, LocalDate>) element -> {
            boolean flag = FeatureFlags.N();
            boolean accepted = element instanceof JsonPrimitive;
            if (!flag) {
                if (!accepted) {
                    return null;
                }
                accepted = ((JsonPrimitive) element).isString();
            }
            if (!accepted) {
                return null;
            }
            String dateText = ((JsonPrimitive) element).getContent();
            return parseDate(dateText);
        });
    }

    public static @Nullable LocalDate parseDate(@NotNull String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> entryListExtractor(String name) {
        return fieldExtractor(name, (Function<JsonElement, Iterable<Map<String, JsonElement>>>) element -> {
            try {
                long key = 82178556088752L;
                boolean flag = FeatureFlags.h();
                if (flag && !(element instanceof JsonArray)) {
                    return Collections.emptyList();
                }
                Object[] mapArgs = ReflectionHandles.args((JsonArray) element, (Function<JsonElement, JsonObject>) item -> {
                    boolean itemFlag = FeatureFlags.N();
                    if (!itemFlag) {
                        if (!(item instanceof JsonObject)) {
                            return null;
                        }
                    }
                    return (JsonObject) item;
                });
                Method mapMethod = ReflectionHandles.method(-3259549716300350224L, key);
                Object objects;
                try {
                    objects = mapMethod.invoke(null, mapArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] filterArgs = ReflectionHandles.args(objects, (Predicate<Map>) Objects::nonNull);
                Method filterMethod = ReflectionHandles.method(-3259591373628561064L, key);
                try {
                    return (Iterable<Map<String, JsonElement>>) filterMethod.invoke(null, filterArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        });
    }

    private static <T> Function<Map<String, JsonElement>, T> fieldExtractor(String name, Function<JsonElement, T> extractor) {
        return map -> extractor.apply(map.get(name));
    }

    private static <T, R> List<R> transform(Iterable<T> items, Function<T, R> mapping) {
        List<R> result = new ArrayList<>();
        for (T item : items) {
            result.add(mapping.apply(item));
        }
        return result;
    }

    private static <T> List<T> filter(Iterable<T> items, Predicate<T> condition) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (condition.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private static final String SEPARATOR = "-";
    private static final PkixPathBuilder primaryCodec;
    private static final PkixPathBuilder secondaryCodec;
    private static final Function<Map<String, JsonElement>, String> tokenGetter;
    private static final Function<Map<String, JsonElement>, String> hostGetter;
    private static final Function<Map<String, JsonElement>, String> titleGetter;
    private static final Function<Map<String, JsonElement>, String> urlGetter;
    private static final Function<Map<String, JsonElement>, String> userGetter;
    private static final Function<Map<String, JsonElement>, Boolean> enabledGetter;
    private static final Function<Map<String, JsonElement>, String> statusGetter;
    private static final Function<Map<String, JsonElement>, String> keyGetter;
    private static final Function<Map<String, JsonElement>, Integer> countGetter;
    private static final Function<Map<String, JsonElement>, Boolean> activeGetter;
    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> entriesGetter;
    private static final Function<Map<String, JsonElement>, String> labelGetter;
    private static final Function<Map<String, JsonElement>, LocalDate> dateGetter;
    private static final Function<Map<String, JsonElement>, LocalDate> expiryGetter;
    private static final Function<Map<String, JsonElement>, Boolean> flagGetter;
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> sectionGetter;
    private static final Function<Map<String, JsonElement>, String> pathGetter;
    private static final Function<Map<String, JsonElement>, String> typeGetter;
    private static final Function<Map<String, JsonElement>, String> versionGetter;
    private final String rawLink;
    private final Map<String, JsonElement> payload;
    private static final String[] strings;
    private static final String[] stringCache;

    static {
        try {
            long key = 67739549016076L;
            String[] values = new String[24];
            int valueCount = 0;
            String pool = "\u009e\u00aa4\u00dc\u00ec(\u00f03\u0000\u0090n\u0080]\u00e3\u00ab4ueKN\n!` \u00eb\u008d\u0017\u001c\u008bt\u00e3\u00fbZp\u00fd\u00a3\u0018\u00a3<\u0099\u00b9J\u0080\u00bd\u00a4\u008c~\u000f\u0092%\u00e4\u00ff\u009b\u001d''i\u00d1\u00ca\u00b33\u00dd\u000b\u0081h)\u00d9\u00e6B7\u00f3\u00d8\u00c3T\u00e2\u001a\u00a7\u0011\u00d0+\u0008\u00a2HW\u00f5\u0009\u00c5]<5\u00acw\u001f\"\u00a3\u0007\u0010\u0012\u00f6\u00c0-\u00f2$\u00049\u00b9a\u00b4\u001e[\u0011\u008c\u00ab\u00fb\u00db\u001e\u00f1Z\u0098:\u00c2\u0014\u00canG\u00ca\u00c3AJw\u00f2\u008a\u00b0{\u00be~[e\u00e5";
            int poolLength = pool.length();
            char chunkLen = 21;
            int index = -1;
            int mode = 121;
            int phase = -1;
            index++;
            String chunk = pool.substring(index, index + chunkLen);

            // decrypts the string pool chunk by chunk; each further chunk length is stored in the pool
            while (true) {
                char[] buffer = chunk.toCharArray();
                int cursor = 0;
                do {
                    int cycleKey;
                    switch (cursor % 7) {
                        case 0:
                            cycleKey = 99;
                            break;
                        case 1:
                            cycleKey = 111;
                            break;
                        case 2:
                            cycleKey = 118;
                            break;
                        case 3:
                            cycleKey = 29;
                            break;
                        case 4:
                            cycleKey = 113;
                            break;
                        case 5:
                            cycleKey = 46;
                            break;
                        default:
                            cycleKey = 84;
                            break;
                    }
                    buffer[cursor] = (char) (buffer[cursor] ^ (mode ^ cycleKey));
                    cursor++;
                } while (cursor < buffer.length);

                values[valueCount++] = new String(buffer).intern();
                index += chunkLen;
                if (index < poolLength) {
                    chunkLen = pool.charAt(index);
                    if (phase != 0) {
                        index++;
                        chunk = pool.substring(index, index + chunkLen);
                        continue;
                    }
                } else if (phase == 0) {
                    break;
                } else {
                    // the first pool is done, go on with the second one
                    pool = "\u0012\u00118\u00f6\u008a\u00a7,n\u009b~\u00a5\u0004q\u00f4l\u00d6\u000c\u007f\u007f e\u0084p<\u00ff\u0013\u0001\u00f4N\u0004\u00dfW\u00af\u000e\u0005\u00b3`\u00a4Y\u0080\u0009)[p\u00a6s\u00d6{yA\r\u00d7\u00aa\u00d3B\u00d2\u00d9\u00d3#_h\u00db\u00c41\u0004C\u009cW\u00ca\u0009J\u00b3\u00f7\u0097'zx\u0012\u009a\u0006p\u00c0c\u00c0\u0011\u00fa\u0007L\u00b4`\u00f9n\u00a5\u00ce\u0005\u00d8\u00f8\u00cc\u0089*\u0009M\u00b6\u0081\u00e0\u00f8\u00a7\u00b0\u00a4\u0095\u0007\u008bb\u009c\u00ecn\u007f\u00b6\u0004@\u0017\u0097\u00da\u0006h\u001e\u0096U\u008e\u00fb\u0004B\u009e\u0096^\u000bB\u008f\u0093`v\u00ac\u0014\u00c7|\u00de\u001b";
                    poolLength = pool.length();
                    chunkLen = 11;
                    index = -1;
                }
                mode = 43;
                index++;
                chunk = pool.substring(index, index + chunkLen);
                phase = 0;
            }

            strings = values;
            stringCache = new String[24];

            Object[] primaryArgs = ReflectionHandles.noArgs();
            Method primaryFactory = ReflectionHandles.method(-6666685071929440470L, key);
            PkixPathBuilder primary;
            try {
                primary = (PkixPathBuilder) primaryFactory.invoke(null, primaryArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            primaryCodec = primary;

            Object[] secondaryArgs = ReflectionHandles.noArgs();
            Method secondaryFactory = ReflectionHandles.method(-6666595959419652318L, key);
            PkixPathBuilder secondary;
            try {
                secondary = (PkixPathBuilder) secondaryFactory.invoke(null, secondaryArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            secondaryCodec = secondary;

            tokenGetter = stringExtractor(decodeString(675141570 + (char) -22679, 675141570 + 25040, (int) key));
            hostGetter = stringExtractor(decodeString(675141570 + (char) -22680, 675141570 + (char) -31841, (int) key));
            titleGetter = stringExtractor(decodeString(675141570 + (char) -22685, -675141570 + -(char) -32454, (int) key));
            urlGetter = stringExtractor(decodeString(675141570 + (char) -22686, 675141570 + (char) -28247, (int) key));
            userGetter = stringExtractor(decodeString(675141570 + (char) -22683, -675141570 - 31465, (int) key));
            enabledGetter = booleanExtractor(decodeString(675141570 + (char) -22684, 675141570 + 31424, (int) key));
            statusGetter = stringExtractor(decodeString(675141570 + (char) -22689, 675141570 + (char) -24718, (int) key));
            keyGetter = stringExtractor(decodeString(675141570 + (char) -22690, 675141570 + 17567, (int) key));
            countGetter = intExtractor(decodeString(675141570 + (char) -22687, -675141570 - 20201, (int) key));
            activeGetter = booleanExtractor(decodeString(675141570 + (char) -22688, 675141570 + (char) -25978, (int) key));
            entriesGetter = entryListExtractor(decodeString(675141570 + (char) -22661, -675141570 - 24599, (int) key));
            labelGetter = stringExtractor(decodeString(675141570 + (char) -22662, -675141570 - 14813, (int) key));
            dateGetter = dateExtractor(decodeString(675141570 + (char) -22659, -675141570 - 32586, (int) key));
            expiryGetter = dateExtractor(decodeString(675141570 + (char) -22660, -675141570 - 26008, (int) key));
            flagGetter = booleanExtractor(decodeString(675141570 + (char) -22665, -675141570 + -(char) -23071, (int) key));
            sectionGetter = fieldExtractor(decodeString(675141570 + (char) -22666, -675141570 - 21178, (int) key),
                    (Function<JsonElement, Map<String, JsonElement>>) element -> {
                        boolean flag = FeatureFlags.h();
                        if (flag && !(element instanceof JsonObject)) {
                            return Collections.emptyMap();
                        }
                        return (JsonObject) element;
                    });
            pathGetter = stringExtractor(decodeString(675141570 + (char) -22681, -675141570 - 19787, (int) key));
            typeGetter = stringExtractor(decodeString(675141570 + (char) -22663, 675141570 + 23199, (int) key));
            versionGetter = stringExtractor(decodeString(675141570 + (char) -22664, 675141570 + 22935, (int) key));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // returns the pool string selected by the arguments, decrypting and caching it on first use
    private static String decodeString(int fileId, int offset, int key) {
        int combined = fileId;
        combined = (combined ^ key) ^ -8415;
        int cacheKey = combined & '\uffff';
        if (stringCache[cacheKey] == null) {
            char[] data = strings[cacheKey].toCharArray();

            int base;
            switch (data[0] & 255) {
                case 0:
                    base = 236;
                    break;
                case 1:
                    base = 112;
                    break;
                case 2:
                    base = 244;
                    break;
                case 3:
                    base = 73;
                    break;
                case 4:
                    base = 202;
                    break;
                case 5:
                    base = 130;
                    break;
                case 6:
                    base = 132;
                    break;
                case 7:
                    base = 83;
                    break;
                case 8:
                    base = 227;
                    break;
                case 9:
                    base = 27;
                    break;
                case 10:
                    base = 239;
                    break;
                case 11:
                    base = 5;
                    break;
                case 12:
                    base = 214;
                    break;
                case 13:
                    base = 41;
                    break;
                case 14:
                    base = 146;
                    break;
                case 15:
                    base = 187;
                    break;
                case 16:
                    base = 162;
                    break;
                case 17:
                    base = 48;
                    break;
                case 18:
                    base = 231;
                    break;
                case 19:
                    base = 153;
                    break;
                case 20:
                    base = 44;
                    break;
                case 21:
                    base = 164;
                    break;
                case 22:
                    base = 20;
                    break;
                case 23:
                    base = 186;
                    break;
                case 24:
                    base = 59;
                    break;
                case 25:
                    base = 56;
                    break;
                case 26:
                    base = 47;
                    break;
                case 27:
                    base = 233;
                    break;
                case 28:
                    base = 182;
                    break;
                case 29:
                    base = 207;
                    break;
                case 30:
                    base = 45;
                    break;
                case 31:
                    base = 174;
                    break;
                case 32:
                    base = 66;
                    break;
                case 33:
                    base = 13;
                    break;
                case 34:
                    base = 141;
                    break;
                case 35:
                    base = 172;
                    break;
                case 36:
                    base = 10;
                    break;
                case 37:
                    base = 88;
                    break;
                case 38:
                    base = 205;
                    break;
                case 39:
                    base = 226;
                    break;
                case 40:
                    base = 68;
                    break;
                case 41:
                    base = 37;
                    break;
                case 42:
                    base = 208;
                    break;
                case 43:
                    base = 100;
                    break;
                case 44:
                    base = 74;
                    break;
                case 45:
                    base = 176;
                    break;
                case 46:
                    base = 110;
                    break;
                case 47:
                    base = 216;
                    break;
                case 48:
                    base = 54;
                    break;
                case 49:
                    base = 64;
                    break;
                case 50:
                    base = 8;
                    break;
                case 51:
                    base = 3;
                    break;
                case 52:
                    base = 126;
                    break;
                case 53:
                    base = 133;
                    break;
                case 54:
                    base = 116;
                    break;
                case 55:
                    base = 181;
                    break;
                case 56:
                    base = 235;
                    break;
                case 57:
                    base = 28;
                    break;
                case 58:
                    base = 211;
                    break;
                case 59:
                    base = 237;
                    break;
                case 60:
                    base = 171;
                    break;
                case 61:
                    base = 155;
                    break;
                case 62:
                    base = 218;
                    break;
                case 63:
                    base = 177;
                    break;
                case 64:
                    base = 191;
                    break;
                case 65:
                    base = 175;
                    break;
                case 66:
                    base = 97;
                    break;
                case 67:
                    base = 170;
                    break;
                case 68:
                    base = 210;
                    break;
                case 69:
                    base = 241;
                    break;
                case 70:
                    base = 161;
                    break;
                case 71:
                    base = 105;
                    break;
                case 72:
                    base = 190;
                    break;
                case 73:
                    base = 77;
                    break;
                case 74:
                    base = 55;
                    break;
                case 75:
                    base = 142;
                    break;
                case 76:
                    base = 144;
                    break;
                case 77:
                    base = 75;
                    break;
                case 78:
                    base = 89;
                    break;
                case 79:
                    base = 129;
                    break;
                case 80:
                    base = 80;
                    break;
                case 81:
                    base = 109;
                    break;
                case 82:
                    base = 84;
                    break;
                case 83:
                    base = 32;
                    break;
                case 84:
                    base = 38;
                    break;
                case 85:
                    base = 221;
                    break;
                case 86:
                    base = 87;
                    break;
                case 87:
                    base = 179;
                    break;
                case 88:
                    base = 143;
                    break;
                case 89:
                    base = 119;
                    break;
                case 90:
                    base = 99;
                    break;
                case 91:
                    base = 79;
                    break;
                case 92:
                    base = 14;
                    break;
                case 93:
                    base = 148;
                    break;
                case 94:
                    base = 137;
                    break;
                case 95:
                    base = 53;
                    break;
                case 96:
                    base = 96;
                    break;
                case 97:
                    base = 134;
                    break;
                case 98:
                    base = 128;
                    break;
                case 99:
                    base = 78;
                    break;
                case 100:
                    base = 206;
                    break;
                case 101:
                    base = 72;
                    break;
                case 102:
                    base = 197;
                    break;
                case 103:
                    base = 252;
                    break;
                case 104:
                    base = 253;
                    break;
                case 105:
                    base = 7;
                    break;
                case 106:
                    base = 223;
                    break;
                case 107:
                    base = 136;
                    break;
                case 108:
                    base = 118;
                    break;
                case 109:
                    base = 246;
                    break;
                case 110:
                    base = 82;
                    break;
                case 111:
                    base = 145;
                    break;
                case 112:
                    base = 108;
                    break;
                case 113:
                    base = 250;
                    break;
                case 114:
                    base = 122;
                    break;
                case 115:
                    base = 196;
                    break;
                case 116:
                    base = 251;
                    break;
                case 117:
                    base = 85;
                    break;
                case 118:
                    base = 255;
                    break;
                case 119:
                    base = 39;
                    break;
                case 120:
                    base = 16;
                    break;
                case 121:
                    base = 31;
                    break;
                case 122:
                    base = 21;
                    break;
                case 123:
                    base = 123;
                    break;
                case 124:
                    base = 203;
                    break;
                case 125:
                    base = 238;
                    break;
                case 126:
                    base = 103;
                    break;
                case 127:
                    base = 114;
                    break;
                case 128:
                    base = 240;
                    break;
                case 129:
                    base = 111;
                    break;
                case 130:
                    base = 58;
                    break;
                case 131:
                    base = 139;
                    break;
                case 132:
                    base = 33;
                    break;
                case 133:
                    base = 167;
                    break;
                case 134:
                    base = 12;
                    break;
                case 135:
                    base = 23;
                    break;
                case 136:
                    base = 90;
                    break;
                case 137:
                    base = 95;
                    break;
                case 138:
                    base = 62;
                    break;
                case 139:
                    base = 25;
                    break;
                case 140:
                    base = 247;
                    break;
                case 141:
                    base = 43;
                    break;
                case 142:
                    base = 135;
                    break;
                case 143:
                    base = 140;
                    break;
                case 144:
                    base = 113;
                    break;
                case 145:
                    base = 242;
                    break;
                case 146:
                    base = 192;
                    break;
                case 147:
                    base = 18;
                    break;
                case 148:
                    base = 219;
                    break;
                case 149:
                    base = 232;
                    break;
                case 150:
                    base = 98;
                    break;
                case 151:
                    base = 104;
                    break;
                case 152:
                    base = 70;
                    break;
                case 153:
                    base = 159;
                    break;
                case 154:
                    base = 224;
                    break;
                case 155:
                    base = 71;
                    break;
                case 156:
                    base = 125;
                    break;
                case 157:
                    base = 2;
                    break;
                case 158:
                    base = 154;
                    break;
                case 159:
                    base = 60;
                    break;
                case 160:
                    base = 36;
                    break;
                case 161:
                    base = 169;
                    break;
                case 162:
                    base = 220;
                    break;
                case 163:
                    base = 9;
                    break;
                case 164:
                    base = 180;
                    break;
                case 165:
                    base = 1;
                    break;
                case 166:
                    base = 212;
                    break;
                case 167:
                    base = 49;
                    break;
                case 168:
                    base = 158;
                    break;
                case 169:
                    base = 42;
                    break;
                case 170:
                    base = 168;
                    break;
                case 171:
                    base = 166;
                    break;
                case 172:
                    base = 188;
                    break;
                case 173:
                    base = 213;
                    break;
                case 174:
                    base = 185;
                    break;
                case 175:
                    base = 254;
                    break;
                case 176:
                    base = 11;
                    break;
                case 177:
                    base = 183;
                    break;
                case 178:
                    base = 51;
                    break;
                case 179:
                    base = 160;
                    break;
                case 180:
                    base = 199;
                    break;
                case 181:
                    base = 29;
                    break;
                case 182:
                    base = 228;
                    break;
                case 183:
                    base = 86;
                    break;
                case 184:
                    base = 35;
                    break;
                case 185:
                    base = 115;
                    break;
                case 186:
                    base = 127;
                    break;
                case 187:
                    base = 124;
                    break;
                case 188:
                    base = 67;
                    break;
                case 189:
                    base = 102;
                    break;
                case 190:
                    base = 0;
                    break;
                case 191:
                    base = 209;
                    break;
                case 192:
                    base = 217;
                    break;
                case 193:
                    base = 173;
                    break;
                case 194:
                    base = 200;
                    break;
                case 195:
                    base = 4;
                    break;
                case 196:
                    base = 34;
                    break;
                case 197:
                    base = 189;
                    break;
                case 198:
                    base = 106;
                    break;
                case 199:
                    base = 156;
                    break;
                case 200:
                    base = 40;
                    break;
                case 201:
                    base = 165;
                    break;
                case 202:
                    base = 195;
                    break;
                case 203:
                    base = 150;
                    break;
                case 204:
                    base = 151;
                    break;
                case 205:
                    base = 63;
                    break;
                case 206:
                    base = 245;
                    break;
                case 207:
                    base = 117;
                    break;
                case 208:
                    base = 243;
                    break;
                case 209:
                    base = 91;
                    break;
                case 210:
                    base = 107;
                    break;
                case 211:
                    base = 229;
                    break;
                case 212:
                    base = 17;
                    break;
                case 213:
                    base = 193;
                    break;
                case 214:
                    base = 76;
                    break;
                case 215:
                    base = 178;
                    break;
                case 216:
                    base = 19;
                    break;
                case 217:
                    base = 222;
                    break;
                case 218:
                    base = 24;
                    break;
                case 219:
                    base = 234;
                    break;
                case 220:
                    base = 57;
                    break;
                case 221:
                    base = 30;
                    break;
                case 222:
                    base = 152;
                    break;
                case 223:
                    base = 157;
                    break;
                case 224:
                    base = 93;
                    break;
                case 225:
                    base = 163;
                    break;
                case 226:
                    base = 201;
                    break;
                case 227:
                    base = 184;
                    break;
                case 228:
                    base = 249;
                    break;
                case 229:
                    base = 52;
                    break;
                case 230:
                    base = 61;
                    break;
                case 231:
                    base = 69;
                    break;
                case 232:
                    base = 92;
                    break;
                case 233:
                    base = 215;
                    break;
                case 234:
                    base = 22;
                    break;
                case 235:
                    base = 198;
                    break;
                case 236:
                    base = 101;
                    break;
                case 237:
                    base = 65;
                    break;
                case 238:
                    base = 230;
                    break;
                case 239:
                    base = 120;
                    break;
                case 240:
                    base = 248;
                    break;
                case 241:
                    base = 46;
                    break;
                case 242:
                    base = 94;
                    break;
                case 243:
                    base = 121;
                    break;
                case 244:
                    base = 225;
                    break;
                case 245:
                    base = 149;
                    break;
                case 246:
                    base = 204;
                    break;
                case 247:
                    base = 50;
                    break;
                case 248:
                    base = 6;
                    break;
                case 249:
                    base = 147;
                    break;
                case 250:
                    base = 81;
                    break;
                case 251:
                    base = 194;
                    break;
                case 252:
                    base = 26;
                    break;
                case 253:
                    base = 15;
                    break;
                case 254:
                    base = 138;
                    break;
                default:
                    base = 131;
            }

            int check = base;
            int stateA = (offset ^ key) & 255;
            stateA -= check;
            if (stateA < 0) {
                stateA += 256;
            }

            int stateB = ((offset ^ key) & '\uffff') >>> 8;
            stateB -= check;
            if (stateB < 0) {
                stateB += 256;
            }

            for (int i = 0; i < data.length; i++) {
                if (i % 2 == 0) {
                    data[i] = (char) (data[i] ^ stateA);
                    stateA = ((stateA >>> 3) | (stateA << 8 - 3)) & 255;
                    stateA ^= data[i] & '\377';
                } else {
                    data[i] = (char) (data[i] ^ stateB);
                    stateB = ((stateB >>> 3) | (stateB << 8 - 3)) & 255;
                    stateB ^= data[i] & '\377';
                }
            }

            stringCache[cacheKey] = new String(data).intern();
        }

        return stringCache[cacheKey];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
