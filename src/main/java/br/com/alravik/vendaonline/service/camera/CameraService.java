/*
 * Contract for sending a text message to a camera.
 */
package br.com.alravik.vendaonline.service.camera;

public interface CameraService {

    public void enviar(String msg);

}
