package net.velrario.research.mockingp2.generation.typing
