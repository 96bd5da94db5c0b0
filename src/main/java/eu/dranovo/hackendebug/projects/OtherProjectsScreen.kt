/*
 * Builds a screen that lists other projects as tappable cards, with its own light and dark
 * palettes. A fixed private list of project entries feeds a lazy column. The column shows an intro
 * line, then one card per entry in list order, then a closing blog card. The screen does no
 * navigation itself: back, project taps and the blog tap go out through callbacks, and a card tap
 * hands its whole entry to the caller. Some card text reads MaterialTheme colors, so it follows
 * whatever theme encloses it, such as the wrapper defined here.
 */
package eu.dranovo.hackendebug.projects

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.darkColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.dranovo.hackendebug.R

/**
 * Static entries shown in this exact order. Each name is a string resource id that also serves as
 * the list key, so no two entries may share one. Only the Android-type entries pass a packageName;
 * the web entries leave it at whatever OtherProject defaults to.
 */
private val otherProjects = listOf(
    OtherProject(
        name = R.string.project_cinejma_name,
        typeRes = R.string.project_type_web,
        descriptionRes = R.string.project_cinejma_description,
        actionLabelRes = R.string.project_visit_website,
        imageRes = R.drawable.project_cinejma,
        url = "https://webproject-one.example"
    ),
    OtherProject(
        name = R.string.project_kioskgrid_name,
        typeRes = R.string.project_type_web,
        descriptionRes = R.string.project_kioskgrid_description,
        actionLabelRes = R.string.project_visit_website,
        imageRes = R.drawable.project_kioskgrid,
        url = "https://webproject-two.example"
    ),
    OtherProject(
        name = R.string.project_power_apk_name,
        typeRes = R.string.project_type_android,
        descriptionRes = R.string.project_power_apk_description,
        actionLabelRes = R.string.project_view_on_google_play,
        imageRes = R.drawable.project_power_apk,
        url = "https://play.google.com/store/apps/details?id=com.example.apktools",
        packageName = "com.example.apktools"
    ),
    OtherProject(
        name = R.string.project_duplila_name,
        typeRes = R.string.project_type_android,
        descriptionRes = R.string.project_duplila_description,
        actionLabelRes = R.string.project_view_on_google_play,
        imageRes = R.drawable.project_duplila,
        url = "https://play.google.com/store/apps/details?id=com.duplila.screenshare",
        packageName = "com.duplila.screenshare"
    ),
    OtherProject(
        name = R.string.project_pano_name,
        typeRes = R.string.project_type_android,
        descriptionRes = R.string.project_pano_description,
        actionLabelRes = R.string.project_view_on_google_play,
        imageRes = R.drawable.project_pano,
        url = "https://play.google.com/store/apps/details?id=com.example.panotool",
        packageName = "com.example.panotool"
    ),
    OtherProject(
        name = R.string.project_mergius_name,
        typeRes = R.string.project_type_android,
        descriptionRes = R.string.project_mergius_description,
        actionLabelRes = R.string.project_view_on_google_play,
        imageRes = R.drawable.project_mergius,
        url = "https://play.google.com/store/apps/details?id=com.example.hdr",
        packageName = "com.example.hdr"
    ),
    OtherProject(
        name = R.string.project_sisiktunes_name,
        typeRes = R.string.project_type_android,
        descriptionRes = R.string.project_sisiktunes_description,
        actionLabelRes = R.string.project_view_on_google_play,
        imageRes = R.drawable.project_sisiktunes,
        url = "https://play.google.com/store/apps/details?id=com.example.radion",
        packageName = "com.example.radion"
    )
)

/**
 * Wraps content in MaterialTheme and picks one of two palettes from the system dark-mode setting.
 * That setting is read during composition, so the palette is chosen again whenever this
 * recomposes. Colors not set here keep the Material defaults of darkColors or lightColors.
 */
@Composable
internal fun OtherProjectsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = if (isSystemInDarkTheme()) {
            darkColors(
                primary = Color(0xFF58C7F5),
                primaryVariant = Color(0xFF009FE3),
                secondary = Color(0xFF58C7F5),
                background = Color(0xFF050F34),
                surface = Color(0xFF111B40)
            )
        } else {
            lightColors(
                primary = Color(0xFF3F51B5),
                primaryVariant = Color(0xFF303F9F),
                secondary = Color(0xFF006C9C),
                background = Color(0xFFF7F8FC),
                surface = Color.White
            )
        },
        content = content
    )
}

/**
 * Stateless screen: the caller owns navigation and decides what each callback does.
 */
@Composable
internal fun OtherProjectsScreen(
    onBack: () -> Unit,
    onOpenProject: (OtherProject) -> Unit,
    onOpenBlog: () -> Unit
) {
    // The Scaffold's padding values are applied to the Box so the list starts below the top bar
    // instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.other_projects_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back)
                        )
                    }
                }
            )
        },
        backgroundColor = MaterialTheme.colors.background
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // widthIn comes before fillMaxSize, so the list fills the width only up to 720dp and
            // is centered on wider windows. On a 1000dp window the list is 720dp with 140dp on
            // each side, and the 16dp content padding leaves cards 688dp wide. The 14dp spacing
            // applies between every item, including the intro and the blog card.
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .align(Alignment.TopCenter),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The intro is a plain item without a key; it is always first.
                item {
                    Text(
                        text = stringResource(R.string.other_projects_intro),
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.82f),
                        style = MaterialTheme.typography.body1
                    )
                }

                // Keying by the name resource id keeps item identity stable across recompositions.
                // A duplicate id in otherProjects makes LazyColumn throw.
                items(otherProjects, key = { it.name }) { project ->
                    ProjectCard(
                        project = project,
                        onOpen = { onOpenProject(project) }
                    )
                }

                // The blog card always comes after the last project.
                item {
                    BlogCard(onOpen = onOpenBlog)
                }
            }
        }
    }
}

/**
 * One project row: image, then name, type, description and action label. Background, text and
 * elevation come from isSystemInDarkTheme directly rather than from the theme. The action label is
 * the only text that takes MaterialTheme.colors.secondary.
 */
@Composable
internal fun ProjectCard(
    project: OtherProject,
    onOpen: () -> Unit
) {
    // Read once here and reused for the card background, the elevation and both text colors, so
    // they switch together.
    val darkTheme = isSystemInDarkTheme()
    val contentColor = if (darkTheme) Color(0xFFE8ECF8) else Color(0xFF20232D)
    val secondaryContentColor = if (darkTheme) Color(0xFF58C7F5) else Color(0xFF006C9C)

    // The dark background uses the same value as the dark surface in OtherProjectsTheme. Elevation
    // is 0dp in dark mode and 2dp in light mode.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        backgroundColor = if (darkTheme) Color(0xFF111B40) else Color.White,
        contentColor = contentColor,
        elevation = if (darkTheme) 0.dp else 2.dp
    ) {
        // clickable comes before padding, so the whole card interior, including the 14dp padding,
        // reacts to taps. The Card clips its content to the rounded shape, so the ripple stays
        // inside the corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The project name doubles as the image's content description. Crop fills the 70dp
            // square whatever the drawable's aspect ratio, and the clip rounds its corners.
            Image(
                painter = painterResource(id = project.imageRes),
                contentDescription = stringResource(project.name),
                modifier = Modifier
                    .size(70.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text the width left after the 70dp image and 12dp spacer. The
            // 76dp minimum height plus 14dp padding above and below makes a card at least 104dp
            // tall, even with short text.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 76.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = stringResource(project.name),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.subtitle1
                )
                Text(
                    text = stringResource(project.typeRes),
                    color = secondaryContentColor,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.caption
                )
                Text(
                    text = stringResource(project.descriptionRes),
                    color = contentColor.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.body2
                )
                // This is only a label: it has no click handler, and the tap is handled by the row
                // as a whole.
                Text(
                    text = stringResource(project.actionLabelRes),
                    color = MaterialTheme.colors.secondary,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }
}

/**
 * Closing card that invites the user to the blog. Unlike ProjectCard, only its button calls
 * onOpen; the card body itself does not react to taps.
 */
@Composable
internal fun BlogCard(onOpen: () -> Unit) {
    val darkTheme = isSystemInDarkTheme()
    val contentColor = if (darkTheme) Color(0xFFE8F5FC) else Color(0xFF102A3A)

    // This card always has zero elevation and uses its own background colors, so it stands apart
    // from the project cards.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        backgroundColor = if (darkTheme) Color(0xFF18345A) else Color(0xFFE4F4FC),
        contentColor = contentColor,
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.other_projects_blog_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.h6
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.other_projects_blog_description),
                color = contentColor.copy(alpha = 0.82f),
                style = MaterialTheme.typography.body2
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The button is aligned to the end of the column. Its content color is overridden so
            // the label matches the card text instead of the default text-button color.
            TextButton(
                onClick = onOpen,
                modifier = Modifier.align(Alignment.End),
                colors = ButtonDefaults.textButtonColors(contentColor = contentColor)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.other_projects_blog_action))
                    Spacer(modifier = Modifier.width(4.dp))
                    // The description is null because the text beside the icon already labels the
                    // button.
                    Icon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null
                    )
                }
            }
        }
    }
}
