/*
 * Supplies the launcher's built-in starting content as top-level read-only values: a flat
 * pictogram list, a branching pictogram flow, family members, an empty professional list, routines
 * and one visual story. In the flow map, each PictoLayer is stored under its own id, and a choice
 * moves on by naming another layer's id. Starting from "inicio", "Yo" leads to "quiero", and from
 * there to "comer", "beber", "jugar" or "ir". Choices with no next layer, such as "Dormir", end
 * that path. A second chain goes from "emergencia" through "dolor_zona" to "dolor_intensidad", but
 * no choice under "inicio" points into it. The values are built once when the file is first
 * loaded, and the helper picto only shapes the flow entries.
 */
package com.talritor.launcher.model

/**
 * Flat starter set that builds Pictogram directly rather than through picto. Category is passed by
 * name, skipping the fourth constructor argument, so spoken text falls to Pictogram's own default
 * here. Some ids such as "agua", "comer" and "si" also appear in the layered flow, but there they
 * carry different categories, for example "Respuestas" instead of "Palabras" for "si". These
 * entries and the flow entries are therefore separate objects that only share an id.
 */
val starterPictograms: List<Pictogram> = listOf(
    Pictogram("yo", "🙋", "Yo", category = "Personas"),
    Pictogram("quiero", "👉", "Quiero", category = "Acciones"),
    Pictogram("no", "✋", "No", category = "Palabras"),
    Pictogram("si", "👍", "Sí", category = "Palabras"),
    Pictogram("comer", "🍽️", "Comer", category = "Acciones"),
    Pictogram("beber", "🥤", "Beber", category = "Acciones"),
    Pictogram("agua", "💧", "Agua", category = "Comida"),
    Pictogram("jugar", "🧸", "Jugar", category = "Acciones"),
    Pictogram("bano", "🚻", "Baño", category = "Lugares"),
    Pictogram("ayuda", "🆘", "Ayuda", category = "Necesidades"),
    Pictogram("dolor", "🤕", "Me duele", category = "Necesidades"),
    Pictogram("descansar", "🛏️", "Descansar", category = "Acciones"),
)

/**
 * Wraps the Pictogram constructor so that spoken text defaults to the visible label. For example,
 * picto("abuelos", "👵", "A visitar a los abuelos", category = "Lugares") speaks exactly "A visitar
 * a los abuelos". Because category has no default and comes after a defaulted parameter, every
 * caller names it explicitly. The helper is private, so only the flow definitions in this file use
 * it.
 */
private fun picto(id: String, emoji: String, label: String, spokenText: String = label, category: String) =
    Pictogram(id, emoji, label, spokenText, category)

/**
 * Flujo pictográfico inicial, indexado por el id de cada capa.
 * Una opción puede llevar a otra capa mediante su nextLayerId.
 */
val starterPictoLayers: Map<String, PictoLayer> = listOf(
    PictoLayer(
        id = "inicio",
        prompt = "Elegí una opción",
        choices = listOf(
            PictoChoice(
                parts = listOf(picto("yo", "🙋", "Yo", category = "Personas")),
                nextLayerId = "quiero",
            ),
            PictoChoice(
                parts = listOf(picto("si", "👍", "Sí", category = "Respuestas")),
                speaksInstead = true,
                isWholeMessage = true,
            ),
            PictoChoice(
                parts = listOf(picto("no", "✋", "No", category = "Respuestas")),
                speaksInstead = true,
                isWholeMessage = true,
            ),
        ),
    ),
    PictoLayer(
        id = "quiero",
        prompt = "¿Qué querés hacer?",
        choices = listOf(
            PictoChoice(listOf(picto("quiero_comer", "👉", "Quiero", category = "Frase"), picto("comer", "🍽️", "Comer", category = "Acciones")), "comer"),
            PictoChoice(listOf(picto("quiero_beber", "👉", "Quiero", category = "Frase"), picto("beber", "🥤", "Beber", category = "Acciones")), "beber"),
            PictoChoice(listOf(picto("quiero_jugar", "👉", "Quiero", category = "Frase"), picto("jugar", "🧸", "Jugar", category = "Acciones")), "jugar"),
            PictoChoice(listOf(picto("quiero_ir", "👉", "Quiero", category = "Frase"), picto("ir", "🚶", "Ir", category = "Acciones")), "ir"),
            PictoChoice(listOf(picto("quiero_dormir", "👉", "Quiero", category = "Frase"), picto("dormir", "😴", "Dormir", category = "Acciones"))),
        ),
    ),
    PictoLayer(
        id = "comer",
        prompt = "¿Qué querés comer?",
        choices = listOf(
            PictoChoice(listOf(picto("comida", "🍲", "Comida", category = "Comidas"))),
            PictoChoice(listOf(picto("carne", "🥩", "Carne", category = "Comidas"))),
            PictoChoice(listOf(picto("pan", "🍞", "Pan", category = "Comidas"))),
            PictoChoice(listOf(picto("torta", "🍰", "Torta", category = "Comidas"))),
            PictoChoice(listOf(picto("fruta", "🍎", "Fruta", category = "Comidas"))),
            PictoChoice(listOf(picto("banana", "🍌", "Banana", category = "Comidas"))),
            PictoChoice(listOf(picto("naranja", "🍊", "Naranja", category = "Comidas"))),
            PictoChoice(listOf(picto("helado", "🍦", "Helado", category = "Comidas"))),
            PictoChoice(listOf(picto("yogur", "🥣", "Yogur", category = "Comidas"))),
            PictoChoice(listOf(picto("galletas", "🍪", "Galletas", category = "Comidas"))),
            PictoChoice(listOf(picto("cereales", "🥣", "Cereales", category = "Comidas"))),
            PictoChoice(listOf(picto("arroz", "🍚", "Arroz", category = "Comidas"))),
            PictoChoice(listOf(picto("pastas", "🍝", "Pastas", category = "Comidas"))),
            PictoChoice(listOf(picto("pizza", "🍕", "Pizza", category = "Comidas"))),
            PictoChoice(listOf(picto("hamburguesa", "🍔", "Hamburguesa", category = "Comidas"))),
            PictoChoice(listOf(picto("verduras", "🥦", "Verduras", category = "Comidas"))),
            PictoChoice(listOf(picto("sopa", "🍲", "Sopa", category = "Comidas"))),
            PictoChoice(listOf(picto("ensalada", "🥗", "Ensalada", category = "Comidas"))),
        ),
    ),
    PictoLayer(
        id = "beber",
        prompt = "¿Qué querés beber?",
        choices = listOf(
            PictoChoice(listOf(picto("agua", "💧", "Agua", category = "Bebidas"))),
            PictoChoice(listOf(picto("jugo", "🧃", "Jugo", category = "Bebidas"))),
            PictoChoice(listOf(picto("leche", "🥛", "Leche", category = "Bebidas"))),
        ),
    ),
    PictoLayer(
        id = "jugar",
        prompt = "¿A qué querés jugar?",
        choices = listOf(
            PictoChoice(listOf(picto("pelota", "⚽", "Pelota", category = "Juegos"))),
            PictoChoice(listOf(picto("trampolin", "🤸", "Trampolín", category = "Juegos"))),
            PictoChoice(listOf(picto("juguetes", "🧸", "Juguetes", category = "Juegos"))),
            PictoChoice(listOf(picto("dibujar", "🎨", "Dibujar", category = "Juegos"))),
        ),
    ),
    PictoLayer(
        id = "ir",
        prompt = "¿Adónde querés ir?",
        choices = listOf(
            PictoChoice(listOf(picto("al_bano", "🚻", "Al baño", category = "Lugares"))),
            PictoChoice(listOf(picto("a_pasear", "🌳", "A pasear", category = "Lugares"))),
            PictoChoice(listOf(picto("abuelos", "👵", "A visitar a los abuelos", category = "Lugares"))),
        ),
    ),

    PictoLayer(
        id = "emergencia",
        prompt = "¿Qué necesitás?",
        choices = listOf(
            PictoChoice(listOf(picto("ayuda_urgente", "🆘", "Ayuda", category = "Emergencia")), speaksInstead = true),
            PictoChoice(listOf(picto("me_duele", "🤕", "Me duele", category = "Emergencia")), nextLayerId = "dolor_zona"),
            PictoChoice(listOf(picto("tengo_miedo", "😨", "Tengo miedo", category = "Emergencia")), speaksInstead = true),
            PictoChoice(listOf(picto("estoy_enfermo", "🤒", "Estoy enfermo", category = "Emergencia")), speaksInstead = true),
        ),
    ),
    PictoLayer(
        id = "dolor_zona",
        prompt = "¿Dónde te duele?",
        choices = listOf(
            PictoChoice(listOf(picto("cabeza", "🙂", "La cabeza", category = "Dolor")), nextLayerId = "dolor_intensidad"),
            PictoChoice(listOf(picto("panza", "🫄", "La panza", category = "Dolor")), nextLayerId = "dolor_intensidad"),
            PictoChoice(listOf(picto("garganta", "🗣️", "La garganta", category = "Dolor")), nextLayerId = "dolor_intensidad"),
            PictoChoice(listOf(picto("dientes", "🦷", "Los dientes", category = "Dolor")), nextLayerId = "dolor_intensidad"),
            PictoChoice(listOf(picto("brazo", "💪", "El brazo", category = "Dolor")), nextLayerId = "dolor_intensidad"),
            PictoChoice(listOf(picto("pierna", "🦵", "La pierna", category = "Dolor")), nextLayerId = "dolor_intensidad"),
        ),
    ),
    PictoLayer(
        id = "dolor_intensidad",
        prompt = "¿Cuánto te duele?",
        choices = listOf(
            PictoChoice(listOf(picto("dolor_poco", "🟢", "Poco", category = "Dolor")), speaksInstead = true),
            PictoChoice(listOf(picto("dolor_medio", "🟡", "Medio", category = "Dolor")), speaksInstead = true),
            PictoChoice(listOf(picto("dolor_mucho", "🔴", "Mucho", category = "Dolor")), speaksInstead = true),
        ),
    ),
).associateBy { it.id }

/**
 * The ids must stay distinct because several entries share a label. For example, "hermano1" and
 * "hermano2" both show "Hermana/o", and "perro1" and "perro2" both show "Perra/o", so only the id
 * tells them apart. The emoji is passed by name, which leaves any constructor parameters between
 * the label and the emoji at their defaults.
 */
val starterFamily: List<FamilyMember> = listOf(
    FamilyMember("papa", "Papá", emoji = "👨"),
    FamilyMember("mama", "Mamá", emoji = "👩"),
    FamilyMember("hermano1", "Hermana/o", emoji = "🧒"),
    FamilyMember("hermano2", "Hermana/o", emoji = "🧒"),
    FamilyMember("tio", "Tía/o", emoji = "🧑"),
    FamilyMember("abuelo", "Abuela/o", emoji = "👵"),
    FamilyMember("perro1", "Perra/o", emoji = "🐶"),
    FamilyMember("perro2", "Perra/o", emoji = "🐶"),
)

// Los profesionales empiezan vacíos.
val starterProfessionals: List<Professional> = emptyList()

/**
 * Each entry passes an id, a title, a spoken-style message, an emoji and three integers, all
 * positionally. This means the meaning of each integer depends entirely on the parameter order of
 * Routine, so reordering that constructor would silently change every value here. The ids
 * "descanso", "almuerzo", "bano" and "escuela" are unique within this list. Note that "bano" is
 * also used as a pictogram id in starterPictograms, but in a separate collection.
 */
val starterRoutines: List<Routine> = listOf(
    Routine("descanso", "Descanso", "Estoy descansando. Después seguimos.", "😌", 10, 17, 0),
    Routine("almuerzo", "Almuerzo", "Vamos a almorzar y después seguimos.", "🍽️", 30, 12, 30),
    Routine("bano", "Hora del baño", "Es tiempo de bañarse.", "🛁", 20, 19, 0),
    Routine("escuela", "Vamos a la escuela", "Nos preparamos para ir a la escuela.", "🎒", 15, 7, 30),
)

/**
 * Holds a single story, "visita_medica", with seven VisualStoryPage entries. Their ids run from
 * "medico_1" to "medico_7" and match their position in the list. Each page passes an id, an emoji,
 * a short title and a longer sentence, in that order. The list keeps this page order, so inserting
 * a page means renumbering the later ids if they are meant to keep matching the position.
 */
val starterStories: List<VisualStory> = listOf(
    VisualStory(
        id = "visita_medica",
        emoji = "🩺",
        title = "Voy a una consulta médica",
        pages = listOf(
            VisualStoryPage("medico_1", "📅", "Hoy tengo una consulta", "Hoy voy a visitar a una persona que cuida mi salud."),
            VisualStoryPage("medico_2", "🤝", "Voy acompañado", "Una persona de confianza va conmigo y puede ayudarme."),
            VisualStoryPage("medico_3", "🪑", "Podemos esperar", "Tal vez tengamos que esperar un momento. Puedo sentarme, mirar algo o respirar tranquilo."),
            VisualStoryPage("medico_4", "👋", "Nos saludamos", "La persona que me atiende me saluda y me explica qué vamos a hacer."),
            VisualStoryPage("medico_5", "🩺", "Revisamos mi salud", "Puede escuchar mi respiración, mirar mi garganta o preguntarme cómo me siento."),
            VisualStoryPage("medico_6", "✋", "Puedo comunicarme", "Puedo decir si algo me duele, si tengo miedo o si necesito una pausa."),
            VisualStoryPage("medico_7", "✅", "La consulta termina", "Cuando terminamos, nos despedimos y volvemos a continuar con nuestro día."),
        ),
    ),
)
