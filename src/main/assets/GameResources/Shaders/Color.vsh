attribute vec2 a_position;
uniform mat4 u_modelViewProjectionMatrix;
void main()
{
    gl_Position = u_modelViewProjectionMatrix * vec4(a_position, 0.0, 1.0);
}
