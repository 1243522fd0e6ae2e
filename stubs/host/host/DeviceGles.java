// Host stand-in: OpenGL ES programs of the device. Robolectric's GLES20 shadow compiles and links any shader and draws
// nothing; here a program also answers what a driver reads from its shaders: its active attributes (the vertex
// shader's inputs) and uniforms, with their names, types and locations; and the device has a largest texture size.
package host;

import android.opengl.GLES20;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class DeviceGles extends ShadowGLES20 {
  private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+(?:(?:highp|mediump|lowp)\\s+)?(\\w+)\\s+(\\w+)");
  private static final Pattern ATTRIBUTE = Pattern.compile("(?m)^\\s*(?:attribute|in)\\s+(?:(?:highp|mediump|lowp)\\s+)?(\\w+)\\s+(\\w+)");
  private static final Map<String, Integer> TYPES = Map.ofEntries(
      Map.entry("int", GLES20.GL_INT), Map.entry("ivec2", GLES20.GL_INT_VEC2), Map.entry("ivec3", GLES20.GL_INT_VEC3),
      Map.entry("ivec4", GLES20.GL_INT_VEC4), Map.entry("float", GLES20.GL_FLOAT), Map.entry("vec2", GLES20.GL_FLOAT_VEC2),
      Map.entry("vec3", GLES20.GL_FLOAT_VEC3), Map.entry("vec4", GLES20.GL_FLOAT_VEC4), Map.entry("mat3", GLES20.GL_FLOAT_MAT3),
      Map.entry("mat4", GLES20.GL_FLOAT_MAT4), Map.entry("sampler2D", GLES20.GL_SAMPLER_2D), Map.entry("sampler3D", 0x8B5F),
      Map.entry("__samplerExternal2DY2YEXT", 0x8BE7), Map.entry("samplerExternalOES", 0x8D66));
  private static final Map<Integer, Integer> shaderTypes = new ConcurrentHashMap<>();
  private static final Map<Integer, String> sources = new ConcurrentHashMap<>();
  private static final Map<Integer, List<Integer>> programs = new ConcurrentHashMap<>();

  @Implementation
  protected static int glCreateShader(int type) {
    int shader = ShadowGLES20.glCreateShader(type);
    shaderTypes.put(shader, type);
    return shader;
  }

  @Implementation
  protected static void glShaderSource(int shader, String source) {
    sources.put(shader, source.replaceAll("//.*|(?s)/\\*.*?\\*/", ""));
  }

  @Implementation
  protected static void glAttachShader(int program, int shader) {
    programs.computeIfAbsent(program, p -> new CopyOnWriteArrayList<>()).add(shader);
  }

  /** A program's active attributes (the vertex shader's inputs) or uniforms, as {name, type}, in order. */
  private static List<String[]> variables(int program, boolean uniforms) {
    Map<String, String> found = new LinkedHashMap<>();
    for (int shader : programs.getOrDefault(program, List.of())) {
      if (!uniforms && shaderTypes.get(shader) != GLES20.GL_VERTEX_SHADER) continue;
      Matcher matcher = (uniforms ? UNIFORM : ATTRIBUTE).matcher(sources.getOrDefault(shader, ""));
      while (matcher.find()) found.putIfAbsent(matcher.group(2), matcher.group(1));
    }
    List<String[]> variables = new ArrayList<>();
    found.forEach((name, type) -> variables.add(new String[] {name, type}));
    return variables;
  }

  @Implementation
  protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
    boolean uniforms = pname == GLES20.GL_ACTIVE_UNIFORMS || pname == GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH;
    switch (pname) {
      case GLES20.GL_ACTIVE_ATTRIBUTES:
      case GLES20.GL_ACTIVE_UNIFORMS:
        params[offset] = variables(program, uniforms).size();
        break;
      case GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH:
      case GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH:
        params[offset] = variables(program, uniforms).stream().mapToInt(v -> v[0].length() + 1).max().orElse(0);
        break;
      default:
        ShadowGLES20.glGetProgramiv(program, pname, params, offset);
    }
  }

  @Implementation
  protected static void glGetActiveAttrib(int program, int index, int bufsize, int[] length, int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name, int nameOffset) {
    describe(variables(program, false).get(index), length, lengthOffset, size, sizeOffset, type, typeOffset, name, nameOffset);
  }

  @Implementation
  protected static void glGetActiveUniform(int program, int index, int bufsize, int[] length, int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name, int nameOffset) {
    describe(variables(program, true).get(index), length, lengthOffset, size, sizeOffset, type, typeOffset, name, nameOffset);
  }

  private static void describe(String[] variable, int[] length, int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name, int nameOffset) {
    byte[] bytes = variable[0].getBytes(StandardCharsets.US_ASCII);
    // The bufsize argument of both callers is ignored: the whole name and its terminating zero are
    // copied, while OpenGL ES writes at most bufsize characters, including the terminator.
    System.arraycopy(bytes, 0, name, nameOffset, bytes.length);
    name[nameOffset + bytes.length] = 0;
    length[lengthOffset] = bytes.length;
    // Size is always 1 here, where OpenGL ES reports the element count of an array attribute or
    // uniform.
    size[sizeOffset] = 1;
    type[typeOffset] = TYPES.getOrDefault(variable[1], 0);
  }

  @Implementation
  protected static int glGetAttribLocation(int program, String name) {
    return location(variables(program, false), name);
  }

  @Implementation
  protected static int glGetUniformLocation(int program, String name) {
    return location(variables(program, true), name);
  }

  private static int location(List<String[]> variables, String name) {
    for (int i = 0; i < variables.size(); i++) if (variables.get(i)[0].equals(name)) return i;
    return -1;
  }

  @Implementation
  protected static void glGetIntegerv(int pname, int[] params, int offset) {
    // Only GL_MAX_TEXTURE_SIZE is answered, always with 8192, and params stays untouched for every
    // other pname, whereas a real driver reports the device's own limit and fills any valid pname.
    if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 8192;
  }
}
