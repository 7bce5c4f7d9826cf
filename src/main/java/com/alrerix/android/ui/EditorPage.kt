/*
 * Lists the editor's pages, each with a slug, Spanish and English titles and an icon name, in a
 * fixed declaration order.
 */
package com.alrerix.android.ui

/**
 * Slugs are unique lowercase ASCII, so they can tell pages apart; icon names repeat.
 */
enum class EditorPage(val slug: String, val es: String, val en: String, val icon: String) {
  Reading("lectura", "Nota abierta", "Open note", "description"),
  Editing("editar", "Editar", "Edit", "edit"),
  Format("formato", "Formato", "Format", "format_bold"),
  Insert("insertar", "Insertar", "Insert", "add_box"),
  Styles("estilos", "Estilos rápidos", "Quick styles", "bolt"),
  Block("bloque", "Bloque seleccionado", "Selected block", "drag_indicator"),
  Search("buscar", "Buscar y reemplazar", "Find and replace", "search"),
  Versions("versiones", "Versiones", "Versions", "history"),
  Conflict("conflicto", "Conflicto al guardar", "Save conflict", "warning"),
  /**
   * Shares the "image" icon with Image, so the icon alone does not identify the page.
   */
  Cover("portada", "Portada y perfil", "Cover and profile", "image"),
  Properties("propiedades", "Propiedades", "Properties", "tune"),
  Table("tabla", "Tabla", "Table", "table"),
  Image("imagen", "Imagen y adjunto", "Image and attachment", "image"),
  Viewer("visor", "Visor de imágenes", "Image viewer", "open_in_full"),
  /**
   * The slug drops the accent that the Spanish title keeps, as Spelling and More also do.
   */
  Transcript("transcripcion", "Transcripción en la nota", "Transcript in note", "graphic_eq"),
  Panels("paneles", "Dos notas a la vez", "Notes side by side", "vertical_split"),
  /**
   * The square brackets in these titles are literal text.
   */
  Link("enlazar", "Enlazar [[ ]]", "Link [[ ]]", "data_array"),
  Spelling("enlaces-ortografia", "Enlace web y ortografía", "Web link and spelling", "link"),
  Assistant("asistente", "Pregúntale a tu IA", "Ask your AI", "auto_awesome"),
  More("mas", "Más acciones de la nota", "More note actions", "more_horiz"),
  Outline("indice", "Índice", "Outline", "toc"),
  BlockStyle("estilo", "Estilo del bloque", "Block style", "text_fields"),
  /**
   * Shares the "crop" icon with ImageCrop; only the slugs and titles differ.
   */
  CoverFrame("recortar-portada", "Recortar", "Crop", "crop"),
  ImageCrop("recortar-imagen", "Recortar imagen", "Crop image", "crop"),
}
