/*
 * Collects shared constants: resource paths for serializers and deserializers, the prefix
 * characters and type names of the serialization notation, path roots and names for GClass types,
 * network buffer and timeout defaults, and the keys of "jnlp." system properties for datagram
 * sockets, an executor, the infrastructure and a Prolog adapter.
 */
package de.milaro.core.base;

/**
 * Declared abstract so it cannot be instantiated directly; every member is a static final field
 * used by name.
 */
public abstract class Constants {

	// ---------------------------------------------------------------------
	// Serialization/Deserialization
	// ---------------------------------------------------------------------

	public static final String serializerPath = "de/milaro/core/base/serialization/serializer/";

	/**
	 * Both resource paths end with a slash, so appending a name gives a path inside that folder.
	 */
	public static final String deserializerPath = "de/milaro/core/base/serialization/deserializer/";

	public static final char identifierPrefix = '@';

	public static final char typeIdentifierPrefix = '$';

	/**
	 * Each prefix is a single char, which lets code test a token's first character against it.
	 */
	public static final char setterPrefix = '!';
	
	/**
	 * LeafNode.isVariable treats a Token-encoded leaf whose first byte is this character as a
	 * variable, so the "?" wildcard leaf itself also counts as one.
	 */
	public static final char variablePrefix = '?';

	/**
	 * Char plus String is string concatenation here, so enumType is "$java-enum" and objectType is
	 * "$java-object".
	 */
	public static final String enumType = typeIdentifierPrefix + "java-enum";

	public static final String objectType = typeIdentifierPrefix + "java-object";

	
	// ---------------------------------------------------------------------
	// GClass definitions
	// ---------------------------------------------------------------------
	
	public static final String CLASS = "de/milaro/core/base/types/javaclass/";
	/**
	 * Like CLASS, this path root ends with a slash so a type name can be appended.
	 */
	public static final String TYPE = "de/milaro/core/base/types/abstracttype/";
	
	public static final String TYPE_HTTP = "HTTP";
	/**
	 * Subtypes extend the base name with a dot, giving "HTTP.HTML" and "HTTP.WS".
	 */
	public static final String TYPE_HTTP_WEB = TYPE_HTTP + ".HTML";
	public static final String TYPE_HTTP_WS = TYPE_HTTP + ".WS";

	public static final String TYPE_PUBSUB = "PubSub";
	public static final String TYPE_SOCKET = "Socket";
	public static final String TYPE_TELNET = "Telnet";
	public static final String TYPE_TUPLESPACE = "Tuplespace";
	public static final String TYPE_LOCAL = "Local";
	
	
	// ---------------------------------------------------------------------
	// Network
	// ---------------------------------------------------------------------

	public static final int BUF_SIZE = 1024 * 4;

	/**
	 * 10000 milliseconds, that is ten seconds.
	 */
	public static final long DEF_TIMEOUT_MILLIS = 10000;

	// properties
	public static final String BDS_PROP_COMP = "jnlp.BigDatagramSocket.compress";

	public static final String BDS_PROP_MSGTO = "jnlp.BigDatagramSocket.message_timeout";

	public static final String BDS_PROP_PPS = "jnlp.BigDatagramSocket.packetsPerSecond";
	
	// ---------------------------------------------------------------------
	// Execution
	// ---------------------------------------------------------------------
	
	public static final String EX_PROP_BIN = "jnlp.executorService.bin";

	/**
	 * Unlike the other keys this one ends with a dot, so it is a prefix for keys rather than a
	 * complete key.
	 */
	public static final String EX_PROP_ARG = "jnlp.executorService.arg.";
	
	// ---------------------------------------------------------------------
	// Infrastructure
	// ---------------------------------------------------------------------
	
	public static final String INFRA_PROP_HB = "jnlp.Infrastructure.heartbeatPeriod";
	
	// ---------------------------------------------------------------------
	// Prolog
	// ---------------------------------------------------------------------

	public static final String PROLOG_PROP_BIN = "jnlp.prologAdapter.binary";

	public static final String PROLOG_PROP_FILES = "jnlp.prologAdapter.files";

	public static final String PROLOG_PROP_FILES_BASE = "jnlp.prologAdapter.files.base";

}
