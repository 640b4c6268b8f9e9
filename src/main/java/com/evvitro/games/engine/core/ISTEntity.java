/*
 * Contract for an updatable object in 3D space. It has setters for position, direction, rotation,
 * scale and pivot, each taking either three floats or an STVector3. It also has relative
 * operations: Translate, Scale, Rotate, and Move, which takes a distance.
 */
package com.evvitro.games.engine.core;

public interface ISTEntity extends ISTUpdatable {

    void SetPosition(float x, float y, float z);

    void SetDirection(float x, float y, float z);

    void SetRotation(float x, float y, float z);

    void SetScale(float x, float y, float z);

    void SetPivot(float x, float y, float z);


    void SetPosition(STVector3 v);

    void SetDirection(STVector3 v);

    void SetRotation(STVector3 v);

    void SetScale(STVector3 v);

    void SetPivot(STVector3 v);

    void Scale(STVector3 v);

    void Translate(float x, float y, float z);

    void Translate(STVector3 v);

    void Move(float distance);

    void Rotate(STVector3 rotation);

}
