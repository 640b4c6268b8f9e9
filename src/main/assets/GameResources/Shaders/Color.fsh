precision mediump float;
uniform vec4 u_tintColor0;
void main()
{
    gl_FragColor = u_tintColor0;
}
