package com.alnolin.lms.ev3.comm;

/**
 * Class for creating and wrapping EV3 direct command messages.
 * 
 */
public class EV3DirectCommand extends EV3CommMessage {
	
	/* EV3 direct command byte-code for stopping motors */
	protected static final byte opOUTPUT_STOP 			= (byte) 0xA3; // 0xA3
	
	/* EV3 direct command byte-code for set motor speed */
	protected static final byte opOUTPUT_SPEED 			= (byte) 0xA5; // 0xA5
	/**
	 * Speed and power commands append this opcode so the outputs also start within the same
	 * command.
	 */
	protected static final byte opOUTPUT_START 			= (byte) 0xA6; // 0xA6
	/* EV3 direct command byte-code for set motor power */
	protected static final byte opOUTPUT_POWER 			= (byte) 0xA4; // 0xA4
	
	protected static final byte opFILE						= (byte) 0xC0; // 0xC0
	protected static final byte opPROGRAM_START				= (byte) 0x03; // 0x03
	protected static final byte opPROGRAM_STOP				= (byte) 0x02; // 0x02
	protected static final byte LOAD_IMAGE 					= (byte) 0x08;
	protected static final byte USER_SLOT 					= (byte) 0x01;
	
	protected static final byte opSound 				= (byte) 0x94;
	protected static final byte opSound_PLAY 			= (byte) 0x02;
	protected static final byte opSoundReady 			= (byte) 0x96;
	
	protected static final byte opFILENAME 				= (byte) 0xC6;
	protected static final byte FILENAME_PACK 			= (byte) 0x15;
	protected static final byte FILENAME_UNPACK 		= (byte) 0x16;
	
	
	/* Bitmask values for parameter types and formats. */
	private static final byte HEADER_SHORT_CONSTANT 	= (byte) 0x00;
	/**
	 * A parameter's first byte is built from these masks: bit 7 selects the long format and bit 6
	 * marks a variable. In short constants bit 5 is the sign; in short variables bit 5 selects
	 * global.
	 */
	private static final byte HEADER_LONG_CONSTANT 		= (byte) 0x80;
	private static final byte HEADER_SHORT_VARIABLE		= (byte) 0x40;
	private static final byte HEADER_LONG_VARIABLE 		= (byte) 0xC0;
	
	private static final byte CONSTANT_SHORT_POSITIVE	= (byte) 0x00;
	private static final byte CONSTANT_SHORT_NEGATIVE 	= (byte) 0x20;
	private static final byte CONSTANT_LONG_VALUE 		= (byte) 0x00;
	private static final byte CONSTANT_LONG_LABEL 		= (byte) 0x20;
	
	private static final byte VARIABLE_LOCAL 			= (byte) 0x00;
	private static final byte VARIABLE_GLOBAL 			= (byte) 0x20;
	private static final byte VARIABLE_LONG_VALUE 		= (byte) 0x00;
	private static final byte VARIABLE_LONG_HANDLE 		= (byte) 0x10;
	
	/**
	 * In long constants the low bits give how many value bytes follow, and 0x04 marks a
	 * zero-terminated string.
	 */
	private static final byte LONG_1BYTE_FOLLOW 		= (byte) 0x01;
	private static final byte LONG_2BYTE_FOLLOW 		= (byte) 0x02;
	private static final byte LONG_4BYTE_FOLLOW 		= (byte) 0x03;
	private static final byte LONG_ZERO_TERM_STRING 	= (byte) 0x00;
	private static final byte LONG_ZERO_TERM_STRING_2 	= (byte) 0x04;
	
	
	/**
	 * The length field counts every byte after itself, so builders pass the total array size minus
	 * 2. For example, outputStop is 11 bytes long and stores 9.
	 */
	protected static final int DCHEADER_SIZE 			= 7; // Size of: Length(2) + Command(2) + DC-type(1) +
																//			VarAlloc(2)
	protected static final int INDEX_VAR_ALLOC_BYTE1 	= 5;
	protected static final int INDEX_VAR_ALLOC_BYTE2 	= 6;
	
	private static final byte PARAM_TYPE_CONSTANT 		= (byte) 0x00;
	private static final byte PARAM_TYPE_VARIABLE 		= (byte) 0x40;
	private static final byte PARAM_FORMAT_SHORT 		= (byte) 0x00;
	private static final byte PARAM_FORMAT_LONG 		= (byte) 0x80;
	private static final byte PARAM_SHORT_VALUE_MASK 	= (byte) 0x1F;
	
	/* Value ranges for values represented in different ways */
	private static final int LONG4_VALUE_MAX 			= Integer.MAX_VALUE;
	private static final int LONG4_VALUE_MIN 			= Integer.MIN_VALUE;
	private static final int LONG2_VALUE_MAX 			= 32767;
	private static final int LONG2_VALUE_MIN 			= -32768;
	private static final int LONG1_VALUE_MAX 			= 127;
	private static final int LONG1_VALUE_MIN 			= -128;
	private static final int SHORT_VALUE_MAX 			= 31;
	private static final int SHORT_VALUE_MIN 			= -32;
	private static final int DAISY_LAYER_MAX 			= 3;
	private static final int DAISY_LAYER_MIN 			= 0;
	private static final int OUT_BITFIELD_MAX 			= 15;
	private static final int OUT_BITFIELD_MIN 			= 0;

	/**
	 * The two allocation bytes give the global size 10 bits and the local size 6 bits, hence these
	 * maxima.
	 */
	public static final int MAX_GLOBAL_BYTES 	= 1023;
	public static final int MAX_LOCAL_BYTES 	= 63;
	
	/**
	 * Constructs a new instance of an EV3DirectCommand, the message is expected
	 * to follow the direct command format.
	 * 
	 * @param rawData raw byte-array to wrap in the message
	 */
	public EV3DirectCommand(byte[] rawData) {
		super(rawData);
	}
	
	/**
	 * Constructs a new EV3DirectCommand by using EV3 byte-code format.
	 * 
	 * @param seqNr sequence number to be used
	 * @param localBytes bytes of local variable space used in the command
	 * @param globalBytes bytes of global variable space used in the command
	 * @param byteCodes EV3 byte-codes for the command
	 * @param reply whether the message should expect a reply or not
	 */
	public EV3DirectCommand(int seqNr, int localBytes, int globalBytes, byte[] byteCodes, boolean reply) {
		// The header fills the first 7 bytes and the byte-codes follow it. The stored length
		// excludes the length field's own 2 bytes.
		this(new byte[byteCodes.length + DCHEADER_SIZE]);
		int pos = insDCHeader(this.data, 0, data.length - 2,
								seqNr, reply, globalBytes, localBytes);
		EV3CommUtils.arraycopy(byteCodes, 0, data, pos, byteCodes.length);
	}
	
	/**
	 * Constructs a new EV3DirectCommand by using EV3 byte-code format.
	 * 
	 * @param seqNr sequence number to be used
	 * @param localBytes bytes of local variable space used in the command
	 * @param globalBytes bytes of global variable space used in the command
	 * @param byteCodeArray EV3 byte-codes for the command
	 * @param start start index for bytes to transfer as direct bytecodes
	 * @param length number of bytes to transfer as bytecodes
	 * @param reply whether the message should expect a reply or not
	 */
	public EV3DirectCommand(int seqNr, int localBytes, int globalBytes, int[] byteCodeArray, int start, int length,
			boolean reply) {
		this(new byte[length + DCHEADER_SIZE]);
		int pos = insDCHeader(this.data, 0, data.length - 2,
								seqNr, reply, globalBytes, localBytes);
		EV3CommUtils.arraycopy(byteCodeArray, start, data, pos, length);
	}
	
	
	/**
	 * Get global bytes used by this message.
	 * 
	 * @return number of global bytes used
	 */
	public int getGlobalBytesUsed() {
		int ret = 0;
		int shift = 0;
		// Byte 5 holds the low 8 bits of the global size. Only the low 2 bits of byte 6 hold the
		// rest of it.
		ret |= (0xFF & data[INDEX_VAR_ALLOC_BYTE1]) << shift;
		shift += 8;
		ret |= (0x03 & data[INDEX_VAR_ALLOC_BYTE2]) << shift;
		
		return ret;
	}
	
	/**
	 * Get local bytes used by this message.
	 * 
	 * @return number of local bytes used
	 */
	public int getLocalBytesUsed() {
		int ret = 0;
		// The upper 6 bits of byte 6 hold the local size. The 0x3F mask drops sign bits carried in
		// by shifting a signed byte.
		ret |= ((data[INDEX_VAR_ALLOC_BYTE2] >> 2) & 0x3F);
		
		return ret;
	}
	
	/**
	 * Insert variable allocation into direct command byte-array. Both global and local
	 * variable space sizes should not exceed their max values:<br><br>
	 * 
	 * global: {@link #MAX_GLOBAL_BYTES}<br>
	 * local: {@link #MAX_LOCAL_BYTES}<br><br>
	 * 
	 * @param array byte-array to insert allocation into
	 * @param start start index in array
	 * @param globalBytes number of global variable bytes
	 * @param localBytes number of local variable bytes
	 * @return index at end of insert or -1 if error occurred
	 */
	protected static int insDCVarAlloc(byte[] array, int start, int globalBytes, int localBytes) {
		// Returns -1 and writes nothing if either size is above its maximum.
		int index = -1;
		if(globalBytes <= MAX_GLOBAL_BYTES &&
				localBytes <= MAX_LOCAL_BYTES) {
			index = start;
			// Example: 300 global and 8 local bytes are written as 0x2C, then (8<<2)|1 = 0x21.
			array[index++] = (byte) (globalBytes & 0xFF);
			array[index++] = (byte) ((localBytes << 2) | (globalBytes >> 8));
		}
		
		return index;
	}
	
	/**
	 * Insert direct command header into byte-array, increments the index and
	 * returns it as a result.
	 * 
	 * @param array byte-array to insert command into
	 * @param start start index to insert into in array
	 * @param length length of the header and direct command byte-array (uses little Endian)
	 * @param seqNr sequence number for this message (uses little Endian)
	 * @param reply whether this message expects a reply
	 * @param globalBytes global variable bytes to allocate
	 * @param localBytes local variable bytes to allocate
	 * @return index at end of insert
	 */
	protected static int insDCHeader(byte[] array, int start, int length, int seqNr, boolean reply,
			int globalBytes, int localBytes) {
		int pos = start;
		pos = EV3CommUtils.insLittleEndian(array, pos, 2, length);
		pos = EV3CommUtils.insLittleEndian(array, pos, 2, seqNr);
		
		if(reply)
			array[pos++] = DIRECT_COMMAND_REPLY;
		else
			array[pos++] = DIRECT_COMMAND_NO_REPLY;

		return insDCVarAlloc(array, pos, globalBytes, localBytes);
	}
	
	/**
	 * Packs a value in -32..31 into one byte: the low 5 bits plus 0x20 for negatives. For example,
	 * -3 becomes 0x3D and 5 becomes 0x05. Out of range, it returns -1 and writes nothing.
	 */
	protected static int insConstantINT8Short(byte[] array, int start, int val) {
		int index = -1;
		if(val <= SHORT_VALUE_MAX &&
				val >= SHORT_VALUE_MIN) {
			array[start] = (byte) (PARAM_TYPE_CONSTANT | PARAM_FORMAT_SHORT);
			array[start] |= (val & PARAM_SHORT_VALUE_MASK);
			if(val < 0)
				array[start] |= CONSTANT_SHORT_NEGATIVE;
			else
				array[start] |= CONSTANT_SHORT_POSITIVE;
			index = start + 1;
		}
		
		return index;
	}
	
	/**
	 * Writes two bytes, prefix 0x81 then the value, for -128..127. For example, -100 gives 0x81
	 * 0x9C. Returns -1 when out of range.
	 */
	protected static int insConstantINT8Long(byte[] array, int start, int val) {
		int index = -1;
		if(val <= LONG1_VALUE_MAX &&
				val >= LONG1_VALUE_MIN) {
			index = start;
			array[index++] = (byte) (PARAM_TYPE_CONSTANT | PARAM_FORMAT_LONG | LONG_1BYTE_FOLLOW);
			array[index++] = (byte) (val & 0xFF);
		}
		
		return index;
	}
	
	/**
	 * Writes prefix 0x82 then two little-endian bytes, three bytes in all, for -32768..32767.
	 * Returns -1 otherwise.
	 */
	protected static int insConstantINT16(byte[] array, int start, int val) {
		int index = -1;
		if(val <= LONG2_VALUE_MAX &&
				val >= LONG2_VALUE_MIN) {
			index = start;
			array[index++] = (byte) (PARAM_TYPE_CONSTANT | PARAM_FORMAT_LONG | LONG_2BYTE_FOLLOW);
			index = EV3CommUtils.insLittleEndian(array, index, 2, val);
		}
		
		return index;
	}
	
	/**
	 * Writes prefix 0x83 then four little-endian bytes. Every int is in range, so this never
	 * returns -1.
	 */
	protected static int insConstantINT32(byte[] array, int start, int val) {
		int index = -1;
		if(val <= LONG4_VALUE_MAX &&
				val >= LONG4_VALUE_MIN) {
			index = start;
			array[index++] = (byte) (PARAM_TYPE_CONSTANT | PARAM_FORMAT_LONG | LONG_4BYTE_FOLLOW);
			index = EV3CommUtils.insLittleEndian(array, index, 4, val);
		}
		
		return index;
	}
	
	/**
	 * Writes prefix 0x84, the string bytes and a zero terminator, taking length + 2 bytes. Callers
	 * size their arrays by val.getBytes().length, so a letter outside ASCII is counted in full.
	 */
	private static int insConstantSTRING(byte[] array, int start, String val) {
		int index = start;
		byte[] bytes = val.getBytes();
		array[index++] = (byte) (PARAM_TYPE_CONSTANT | PARAM_FORMAT_LONG | LONG_ZERO_TERM_STRING_2);
		EV3CommUtils.arraycopy(bytes, 0, array, index, bytes.length);
		index += bytes.length;
		array[index++] = 0;
		return index;
	}
	
	/**
	 * Writes one byte: 0x40 plus the local offset in its low 5 bits.
	 */
	protected static int insLocalVarShort(byte[] array, int start, int index) {
		int pos = -1;
		if(index <= SHORT_VALUE_MAX &&
				index >= SHORT_VALUE_MIN) {
			array[start] = (byte) (HEADER_SHORT_VARIABLE | VARIABLE_LOCAL | VARIABLE_LONG_VALUE);
			array[start] |= (index & PARAM_SHORT_VALUE_MASK);
			pos = start + 1;
		}
		
		return pos;
	}
	
	/**
	 * Writes one byte: 0x60 plus the global offset in its low 5 bits.
	 */
	protected static int insGlobalVarShort(byte[] array, int start, int index) {
		int pos = -1;
		if(index <= SHORT_VALUE_MAX &&
				index >= SHORT_VALUE_MIN) {
			array[start] = (byte) (HEADER_SHORT_VARIABLE | VARIABLE_GLOBAL | VARIABLE_LONG_VALUE);
			array[start] |= (index & PARAM_SHORT_VALUE_MASK);
			pos = start + 1;
		}
		
		return pos;
	}
	
	/**
	 * Layers 0..3 are written as one short constant. Returns -1 when out of range.
	 */
	protected static int insDaisyLayer(byte[] array, int start, int daisyLayer) {
		int index;
		if(daisyLayer <= DAISY_LAYER_MAX &&
				daisyLayer >= DAISY_LAYER_MIN)
			index = insConstantINT8Short(array, start, daisyLayer);
		else
			index = -1;
		
		return index;
	}
	
	/**
	 * Bitfields 0..15 are written as one short constant. Returns -1 when out of range.
	 */
	protected static int insOutBitfield(byte[] array, int start, int outBitfield) {
		int index;
		if(outBitfield <= OUT_BITFIELD_MAX &&
				outBitfield >= OUT_BITFIELD_MIN)
			index = insConstantINT8Short(array, start, outBitfield);
		else
			index = -1;
		
		return index;
	}
	
	/**
	 * The payload is 4 bytes: opcode, layer, bitfield, and the brake flag as 1 or 0.
	 */
	public static byte[] outputStop(int seqNr, int daisyLayer, int outBitfield, boolean brake, boolean reply){
		byte[] cmd = new byte[DCHEADER_SIZE + 4];
		int pos = 0;
		
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 0);
		cmd[pos++] = opOUTPUT_STOP;
		pos = insDaisyLayer(cmd, pos, daisyLayer);
		pos = insOutBitfield(cmd, pos, outBitfield);
		pos = insConstantINT8Short(cmd, pos, (brake ? 1 : 0));

		return cmd;
	}
	
	/**
	 * The payload is 8 bytes: the speed opcode, layer, bitfield and a 2-byte constant, then a
	 * start opcode, layer and bitfield. Speed must fit -128..127.
	 */
	public static byte[] outputSpeed(int seqNr, int daisyLayer, int outBitfield, int speed, boolean reply) {
		byte[] cmd = new byte[DCHEADER_SIZE + 8];
		int pos = 0;
		
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 0);
		cmd[pos++] = opOUTPUT_SPEED;
		pos = insDaisyLayer(cmd, pos, daisyLayer);
		pos = insOutBitfield(cmd, pos, outBitfield);
		pos = insConstantINT8Long(cmd, pos, speed);
		cmd[pos++] = opOUTPUT_START;
		pos = insDaisyLayer(cmd, pos, daisyLayer);
		pos = insOutBitfield(cmd, pos, outBitfield);
		
		return cmd;
	}
	
	/**
	 * Same layout as outputSpeed, using the power opcode.
	 */
	public static byte[] outputPower(int seqNr, int daisyLayer, int outBitfield, int power, boolean reply) {
		byte[] cmd = new byte[DCHEADER_SIZE + 8];
		int pos = 0;
		
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 0);
		cmd[pos++] = opOUTPUT_POWER;
		pos = insDaisyLayer(cmd, pos, daisyLayer);
		pos = insOutBitfield(cmd, pos, outBitfield);
		pos = insConstantINT8Long(cmd, pos, power);
		cmd[pos++] = opOUTPUT_START;
		pos = insDaisyLayer(cmd, pos, daisyLayer);
		pos = insOutBitfield(cmd, pos, outBitfield);
		
		return cmd;
	}
	
	public static byte[] startProgram(int seqNr, String path, boolean reply){
		int pos = 0;
		
		String s = path; 
		// The array is sized after ".rbf" has been appended.
		if(!s.endsWith(".rbf")) s = s + ".rbf"; 
		
		// The 5 + length bytes cover opFILE, its subcode, the slot and the prefixed, terminated
		// string. The 7 bytes cover two local references, the start opcode, the slot, two more
		// local references and the debug flag.
		byte[] cmd = new byte[DCHEADER_SIZE + 5 + s.getBytes().length + 7];
		
		// 8 local bytes: the load writes to local offsets 0 and 4, and the start opcode reads them
		// back.
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 8);
		cmd[pos++] = opFILE;
		cmd[pos++] = LOAD_IMAGE;
		cmd[pos++] = USER_SLOT;
		
		pos = insConstantSTRING(cmd, pos, s);
		pos = insLocalVarShort(cmd, pos, 0);
		pos = insLocalVarShort(cmd, pos, 4);
		cmd[pos++] = opPROGRAM_START;
		cmd[pos++] = USER_SLOT;
		pos = insLocalVarShort(cmd, pos, 0);
		pos = insLocalVarShort(cmd, pos, 4);
		// Debug flag 0: the program runs normally.
		pos = insConstantINT8Short(cmd, pos, 0);

		return cmd;
	}
	
	/**
	 * Copies programBytes unchanged after the header. globals and locals only go into the
	 * allocation bytes.
	 */
	public static byte[] constructDC(int seqNr, byte[] programBytes, boolean reply, int globals, int locals){
		byte[] cmd = new byte[DCHEADER_SIZE + programBytes.length];

		int pos = 0;

		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, globals, locals);
		System.arraycopy(programBytes, 0, cmd, pos, programBytes.length);
		
		return cmd;
	}
	
	public static byte[] stopProgram(int seqNr, boolean reply){
		// The 7 header bytes are followed by the stop opcode and the slot.
		byte[] cmd = new byte[9];
		
		int pos = 0;
		
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 0);
		cmd[pos++] = opPROGRAM_STOP;
		cmd[pos++] = USER_SLOT;
		
		return cmd;
	}
	
	/* Length 7 + soundFilePath */
	public static byte[] playSoundFile(int seqNr, String soundFilePath, int volume, boolean reply){
		int pos = 0;
		// The payload is length + 7 bytes: 2 opcode bytes, 2 for the volume, length + 2 for the
		// string and 1 for opSoundReady. Volume must fit -128..127.
		byte[] cmd = new byte[DCHEADER_SIZE + soundFilePath.getBytes().length + 7];
		
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 0);
		cmd[pos++] = opSound;
		cmd[pos++] = opSound_PLAY;
		pos = insConstantINT8Long(cmd, pos, volume);
		pos = insConstantSTRING(cmd, pos, soundFilePath);
		cmd[pos++] = opSoundReady;
		
		return cmd;
	}
	
	/* Length 4 + packPath */
	public static byte[] packTarGz(int seqNr, String packPath, boolean reply){
		int pos = 0;
		String path = packPath.substring(0);
		// Escape spaces with a backslash
		for(int i = 0; i < path.length(); i++){
			if(path.charAt(i) == ' '){
				if(i == 0){
					path = "\\" + path;
				}
				else if(path.charAt(i-1) != '\\'){
					String s1 = path.substring(0, i);
					String s2 = path.substring(i, path.length());
					path = s1 + "\\" + s2;
				}
			}
		}

		// Sized after escaping so that added backslashes are counted: 2 opcode bytes plus length +
		// 2 for the string.
		byte[] cmd = new byte[DCHEADER_SIZE + path.getBytes().length + 4];
		
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 0);
		cmd[pos++] = opFILENAME;
		cmd[pos++] = FILENAME_PACK;
		pos = insConstantSTRING(cmd, pos, path);
		
		return cmd;
	}
	
	/* Length 4 + unpackPath */
	public static byte[] unpackTarGz(int seqNr, String unpackPath, boolean reply){
		int pos = 0;
		String path = unpackPath.substring(0);
		// Escape spaces with a backslash
		for(int i = 0; i < path.length(); i++){
			if(path.charAt(i) == ' '){
				if(i == 0){
					path = "\\" + path;
				}
				else if(path.charAt(i-1) != '\\'){
					String s1 = path.substring(0, i);
					String s2 = path.substring(i, path.length());
					path = s1 + "\\" + s2;
				}
			}
		}
		
		byte[] cmd = new byte[DCHEADER_SIZE + path.getBytes().length + 4];
		
		pos = insDCHeader(cmd, pos, cmd.length - 2, seqNr, reply, 0, 0);
		cmd[pos++] = opFILENAME;
		cmd[pos++] = FILENAME_UNPACK;
		pos = insConstantSTRING(cmd, pos, path);
		
		return cmd;
	}
	
	
	/**
	 * Build direct command from hex-string and given params.
	 * 
	 * @param hexString hex-string encoding byte-codes of command
	 * @param seqNr sequence number to use in header
	 * @param reply whether to expect a reply
	 * @param globalVars number of global variable bytes
	 * @param localVars number of local variable bytes
	 * @return byte-array direct command message, or null if the hex-string has odd length
	 */
	public static byte[] buildDirectcommandFromHexString(String hexString, int seqNr, boolean reply,
			int globalVars, int localVars) {
		byte[] bs = null;
		// Two hex characters make one byte, so an odd-length string yields null.
		if(hexString.length() % 2 == 0) {
			byte[] stringData = EV3CommUtils.hexStringToBytes(hexString);
			bs = new byte[stringData.length + DCHEADER_SIZE];
			int pos = 0;
			pos = EV3DirectCommand.insDCHeader(bs, pos, bs.length - 2, seqNr,
					reply, globalVars, localVars);
			EV3CommUtils.arraycopy(stringData, 0, bs, pos, stringData.length);
		}
		
		return bs;
	}
	
}
